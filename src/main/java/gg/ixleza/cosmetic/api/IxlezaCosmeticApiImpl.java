/*
 * Implements the public API as a thin layer over three collaborators. Catalog and render-mode
 * queries read a fresh ContentSnapshot from the supplier on every call. Profile reads go to
 * ProfileManager, and each ownership or selection change is passed unchanged to
 * ProfileMutationService. The only state it holds is the refresh callback, which starts as a no-op
 * and can be swapped at any time through setRefresher; refresh invokes whichever callback is
 * current.
 */
package gg.ixleza.cosmetic.api;

import gg.ixleza.cosmetic.api.model.CosmeticOperationResult;
import gg.ixleza.cosmetic.api.model.CosmeticSlot;
import gg.ixleza.cosmetic.api.model.CosmeticView;
import gg.ixleza.cosmetic.api.model.PlayerCosmeticSnapshot;
import gg.ixleza.cosmetic.api.model.RenderMode;
import gg.ixleza.cosmetic.api.model.WeaponType;
import gg.ixleza.cosmetic.config.ContentSnapshot;
import gg.ixleza.cosmetic.profile.ProfileManager;
import gg.ixleza.cosmetic.profile.ProfileMutationService;

import java.time.Instant;
import java.util.Collection;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Supplier;

public final class IxlezaCosmeticApiImpl implements IxlezaCosmeticApi {
    /**
     * Read on each call rather than kept, so a replaced content snapshot takes effect on the next
     * query.
     */
    private final Supplier<ContentSnapshot> content;
    private final ProfileManager profiles;
    private final ProfileMutationService mutations;
    /**
     * An AtomicReference makes a callback set by setRefresher visible to refresh on another thread
     * without a lock. The initial no-op makes refresh harmless before any callback is set.
     */
    private final AtomicReference<Consumer<UUID>> refresher =
        new AtomicReference<>(playerId -> {
        });

    public IxlezaCosmeticApiImpl(
        Supplier<ContentSnapshot> content,
        ProfileManager profiles,
        ProfileMutationService mutations
    ) {
        this.content = content;
        this.profiles = profiles;
        this.mutations = mutations;
    }

    public void setRefresher(Consumer<UUID> refresher) {
        // Null falls back to a no-op, so refresh never has to check the callback for null.
        this.refresher.set(refresher == null ? playerId -> {
        } : refresher);
    }

    @Override
    public Collection<CosmeticView> cosmetics() {
        return content.get().catalog().views();
    }

    @Override
    public Optional<CosmeticView> cosmetic(String id) {
        // Maps the catalog definition to its view; empty when find yields nothing for the id.
        return content.get().catalog().find(id).map(definition -> definition.view());
    }

    @Override
    public Optional<PlayerCosmeticSnapshot> onlineSnapshot(UUID playerId) {
        return profiles.onlineSnapshot(playerId);
    }

    @Override
    public CompletableFuture<PlayerCosmeticSnapshot> loadSnapshot(UUID playerId) {
        return profiles.loadSnapshot(playerId);
    }

    @Override
    public CompletableFuture<CosmeticOperationResult> grant(UUID playerId, String cosmeticId) {
        return mutations.grant(playerId, cosmeticId);
    }

    @Override
    public CompletableFuture<CosmeticOperationResult> grantUntil(
        UUID playerId,
        String cosmeticId,
        Instant expiresAt
    ) {
        return mutations.grantUntil(playerId, cosmeticId, expiresAt);
    }

    @Override
    public CompletableFuture<CosmeticOperationResult> revoke(UUID playerId, String cosmeticId) {
        return mutations.revoke(playerId, cosmeticId);
    }

    @Override
    public CompletableFuture<CosmeticOperationResult> equip(UUID playerId, String cosmeticId) {
        return mutations.equip(playerId, cosmeticId);
    }

    @Override
    public CompletableFuture<CosmeticOperationResult> unequip(
        UUID playerId,
        CosmeticSlot slot
    ) {
        return mutations.unequip(playerId, slot);
    }

    @Override
    public CompletableFuture<CosmeticOperationResult> selectWeaponSkin(
        UUID playerId,
        WeaponType weaponType,
        String cosmeticId
    ) {
        return mutations.selectWeaponSkin(playerId, weaponType, cosmeticId);
    }

    @Override
    public CompletableFuture<CosmeticOperationResult> clearWeaponSkin(
        UUID playerId,
        WeaponType weaponType
    ) {
        return mutations.clearWeaponSkin(playerId, weaponType);
    }

    @Override
    public RenderMode renderMode(
        String serverId,
        String worldId,
        CosmeticSlot slot
    ) {
        // Asks the display policy of the snapshot current at the time of the call.
        return content.get().displayPolicy().mode(serverId, worldId, slot);
    }

    @Override
    public RenderMode weaponRenderMode(
        String serverId,
        String worldId,
        WeaponType weaponType
    ) {
        return content.get().displayPolicy().weaponMode(serverId, worldId, weaponType);
    }

    @Override
    public void refresh(UUID playerId) {
        // Reads the callback once and runs it on the calling thread. With no refresher set, this
        // does nothing.
        refresher.get().accept(playerId);
    }
}
