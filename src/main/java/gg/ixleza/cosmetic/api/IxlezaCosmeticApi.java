/*
 * Public contract for reading the cosmetic catalog, reading player cosmetic snapshots, changing
 * ownership and selections, and asking how a slot or weapon renders on a given server and world.
 * Catalog, render-mode and onlineSnapshot queries answer synchronously. loadSnapshot and every
 * ownership or selection change return a CompletableFuture that completes later.
 */
package gg.ixleza.cosmetic.api;

import gg.ixleza.cosmetic.api.model.CosmeticOperationResult;
import gg.ixleza.cosmetic.api.model.CosmeticSlot;
import gg.ixleza.cosmetic.api.model.CosmeticView;
import gg.ixleza.cosmetic.api.model.PlayerCosmeticSnapshot;
import gg.ixleza.cosmetic.api.model.RenderMode;
import gg.ixleza.cosmetic.api.model.WeaponType;

import java.time.Instant;
import java.util.Collection;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public interface IxlezaCosmeticApi {
    Collection<CosmeticView> cosmetics();
    Optional<CosmeticView> cosmetic(String id);
    /**
     * Synchronous and possibly empty, unlike loadSnapshot, which always hands back a future.
     */
    Optional<PlayerCosmeticSnapshot> onlineSnapshot(UUID playerId);
    CompletableFuture<PlayerCosmeticSnapshot> loadSnapshot(UUID playerId);
    CompletableFuture<CosmeticOperationResult> grant(UUID playerId, String cosmeticId);
    CompletableFuture<CosmeticOperationResult> grantUntil(
        UUID playerId,
        String cosmeticId,
        Instant expiresAt
    );
    CompletableFuture<CosmeticOperationResult> revoke(UUID playerId, String cosmeticId);

    CompletableFuture<CosmeticOperationResult> equip(UUID playerId, String cosmeticId);
    CompletableFuture<CosmeticOperationResult> unequip(UUID playerId,
                                                        CosmeticSlot slot);
    CompletableFuture<CosmeticOperationResult> selectWeaponSkin(UUID playerId,
                                                               WeaponType weaponType,
                                                               String cosmeticId);
    CompletableFuture<CosmeticOperationResult> clearWeaponSkin(UUID playerId,
                                                              WeaponType weaponType);

    /**
     * Takes server and world ids, so the answer can differ by location; weaponRenderMode is the
     * same for a weapon type.
     */
    RenderMode renderMode(
        String serverId,
        String worldId,
        CosmeticSlot slot
    );
    RenderMode weaponRenderMode(
        String serverId,
        String worldId,
        WeaponType weaponType
    );

    void refresh(UUID playerId);
}
