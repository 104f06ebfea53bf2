/*
 * Holds one player's owned cosmetics, their expiry instants, equipped slot items and chosen weapon
 * skins as unmodifiable copies. The constructor copies every collection first, then checks that
 * each expiration belongs to an owned cosmetic.
 */
package gg.ixleza.cosmetic.api.model;

import java.time.Instant;
import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/** 玩家拥有、到期与选择状态的不可变快照。 */
public record PlayerCosmeticSnapshot(UUID playerId, Set<String> ownedCosmetics,
                                     Map<String, Instant> cosmeticExpirations,
                                     Map<CosmeticSlot, String> equippedCosmetics,
                                     Map<WeaponType, String> selectedWeaponSkins) {
    public PlayerCosmeticSnapshot {
        Objects.requireNonNull(playerId, "playerId");
        // Set.copyOf and Map.copyOf throw on null collections, elements, keys or values; the
        // ownership check below runs on these copies.
        ownedCosmetics = Set.copyOf(ownedCosmetics);
        cosmeticExpirations = Map.copyOf(cosmeticExpirations);
        // Example: owned {hat} with expirations {cape} is rejected.
        if (!ownedCosmetics.containsAll(cosmeticExpirations.keySet())) {
            throw new IllegalArgumentException("到期时间只能属于玩家已拥有的时装");
        }
        EnumMap<CosmeticSlot, String> equippedCopy = new EnumMap<>(CosmeticSlot.class);
        equippedCopy.putAll(equippedCosmetics);
        // Going through an EnumMap and then Map.copyOf leaves an unmodifiable map that rejects
        // null values.
        equippedCosmetics = Map.copyOf(equippedCopy);

        EnumMap<WeaponType, String> weaponCopy = new EnumMap<>(WeaponType.class);
        weaponCopy.putAll(selectedWeaponSkins);
        selectedWeaponSkins = Map.copyOf(weaponCopy);
    }

    /**
     * Empty for any id without an expiry entry, whether owned or not.
     */
    public Optional<Instant> expiresAt(String cosmeticId) {
        return Optional.ofNullable(cosmeticExpirations.get(cosmeticId));
    }
}
