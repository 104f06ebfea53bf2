/*
 * Immutable per-player cosmetic profile that prunes itself whenever it is built. Ownership entries
 * whose expiry time has passed are dropped first. Equipped-slot and weapon-skin selections that
 * point at a cosmetic no longer owned are then dropped too. snapshot() turns the result into the
 * API view and converts only the timed entries to Instants.
 */
package gg.ixleza.cosmetic.storage;

import gg.ixleza.cosmetic.api.model.CosmeticSlot;
import gg.ixleza.cosmetic.api.model.PlayerCosmeticSnapshot;
import gg.ixleza.cosmetic.api.model.WeaponType;

import java.time.Instant;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public record ProfileData(
        UUID playerId,
        Map<String, Long> ownershipExpirations,
        Map<CosmeticSlot, String> equippedCosmetics,
        Map<WeaponType, String> selectedWeaponSkins
) {
    public ProfileData {
        Objects.requireNonNull(playerId, "playerId");
        // The clock is read once, so every entry is judged against the same instant.
        long now = System.currentTimeMillis();
        Map<String, Long> activeOwnership = new HashMap<>();
        ownershipExpirations.forEach((cosmeticId, expiresAt) -> {
            Objects.requireNonNull(cosmeticId, "cosmeticId");
            Objects.requireNonNull(expiresAt, "expiresAt");
            // An expiry of 0 means permanent. Otherwise the entry must lie in the future: with now
            // 2000, expiresAt 1000 is dropped and 3000 is kept.
            if (expiresAt == 0L || expiresAt > now) {
                activeOwnership.put(cosmeticId, expiresAt);
            }
        });
        // The maps stored in the record are immutable copies, so later changes to the caller's
        // maps do not reach them.
        ownershipExpirations = Map.copyOf(activeOwnership);
        EnumMap<CosmeticSlot, String> equippedCopy = new EnumMap<>(CosmeticSlot.class);
        equippedCosmetics.forEach((slot, cosmeticId) -> {
            // The check uses the pruned ownership, not the incoming map, so a cosmetic that just
            // expired is also unequipped. A null id is never a key in activeOwnership, so it is
            // skipped.
            if (activeOwnership.containsKey(cosmeticId)) {
                equippedCopy.put(slot, cosmeticId);
            }
        });
        equippedCosmetics = Map.copyOf(equippedCopy);
        EnumMap<WeaponType, String> weaponCopy = new EnumMap<>(WeaponType.class);
        selectedWeaponSkins.forEach((weaponType, cosmeticId) -> {
            if (activeOwnership.containsKey(cosmeticId)) {
                weaponCopy.put(weaponType, cosmeticId);
            }
        });
        selectedWeaponSkins = Map.copyOf(weaponCopy);
    }

    public static ProfileData empty(UUID playerId) {
        return new ProfileData(playerId, Map.of(), Map.of(), Map.of());
    }

    /**
     * Returns the key view of the immutable ownership map, so callers cannot change it.
     */
    public Set<String> ownedCosmetics() {
        return ownershipExpirations.keySet();
    }

    public PlayerCosmeticSnapshot snapshot() {
        Map<String, Instant> expirations = new HashMap<>();
        ownershipExpirations.forEach((cosmeticId, expiresAt) -> {
            // Permanent entries (0) are left out, so an owned id with no expiration means it never
            // expires.
            if (expiresAt > 0L) {
                expirations.put(cosmeticId, Instant.ofEpochMilli(expiresAt));
            }
        });
        return new PlayerCosmeticSnapshot(playerId, ownedCosmetics(), expirations, equippedCosmetics, selectedWeaponSkins);
    }
}
