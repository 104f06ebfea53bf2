/*
 * Keeps one player's cosmetic state in memory: owned cosmetic ids with expiry times, the cosmetic
 * equipped in each slot and the skin chosen for each weapon type. Ownership uses epoch
 * milliseconds, with 0 meaning permanent. grant and canGrant decide whether a new grant would
 * extend what the player has, and revoke also removes the id from slots and weapon skins. State
 * moves to and from ProfileData through data and replace, which the constructor also uses to fill
 * the maps.
 */
package gg.ixleza.cosmetic.profile;

import gg.ixleza.cosmetic.api.model.CosmeticSlot;
import gg.ixleza.cosmetic.api.model.PlayerCosmeticSnapshot;
import gg.ixleza.cosmetic.api.model.WeaponType;
import gg.ixleza.cosmetic.storage.ProfileData;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class PlayerProfile {
    private final UUID playerId;
    /**
     * Expired entries stay in this map until revoked, so owns and canGrant compare against the
     * clock rather than relying on presence.
     */
    private final Map<String, Long> ownershipExpirations = new HashMap<>();
    private final EnumMap<CosmeticSlot, String> equipped = new EnumMap<>(CosmeticSlot.class);
    private final EnumMap<WeaponType, String> weaponSkins = new EnumMap<>(WeaponType.class);

    public PlayerProfile(ProfileData data) {
        // playerId must be set before replace runs, because replace checks the incoming id against
        // it.
        this.playerId = data.playerId();
        replace(data);
    }

    public UUID playerId() {
        return playerId;
    }

    public boolean owns(String cosmeticId) {
        var expiresAt = ownershipExpirations.get(cosmeticId);
        return expiresAt != null && (expiresAt == 0L || expiresAt > System.currentTimeMillis());
    }

    public boolean grant(String cosmeticId, long expiresAt) {
        // A negative expiry is an argument error here, while canGrant just answers false for it.
        if (expiresAt < 0L) {
            throw new IllegalArgumentException("expiresAt 不能小于 0");
        }
        if (!canGrant(cosmeticId, expiresAt)) {
            return false;
        }
        ownershipExpirations.put(cosmeticId, expiresAt);
        return true;
    }

    public boolean canGrant(String cosmeticId, long expiresAt) {
        if (expiresAt < 0L) {
            return false;
        }
        var previous = ownershipExpirations.get(cosmeticId);
        var now = System.currentTimeMillis();
        // A missing or already expired entry can always be granted. Example with now 500: an entry
        // of 1000 accepts a new 2000 or 0 but refuses 800 or 1000; an entry of 0 refuses
        // everything, since permanent ownership cannot be extended.
        if (previous == null || (previous != 0L && previous <= now)) {
            return true;
        }
        return previous != 0L && (expiresAt == 0L || previous < expiresAt);
    }

    public boolean revoke(String cosmeticId) {
        var changed = ownershipExpirations.remove(cosmeticId) != null;
        // Slots and weapon skins pointing at the id are cleared even if the player did not own it;
        // the return value reports only whether ownership was removed.
        equipped.values().removeIf(cosmeticId::equals);
        weaponSkins.values().removeIf(cosmeticId::equals);
        return changed;
    }

    public List<String> expiredCosmetics(long now) {
        var expired = new ArrayList<String>();
        ownershipExpirations.forEach((cosmeticId, expiresAt) -> {
            // Only timed entries are listed; permanent entries stored as 0 never expire.
            if (expiresAt > 0L && expiresAt <= now) {
                expired.add(cosmeticId);
            }
        });
        return List.copyOf(expired);
    }

    public long expirationEpochMillis(String cosmeticId) {
        // Returns 0 both for permanent ownership and for a cosmetic the player does not own, so
        // owns is needed to tell them apart.
        return ownershipExpirations.getOrDefault(cosmeticId, 0L);
    }

    public String equipped(CosmeticSlot slot) {
        return equipped.get(slot);
    }

    public void equip(CosmeticSlot slot, String cosmeticId) {
        // Stores the id as given; ownership is not checked here.
        equipped.put(slot, cosmeticId);
    }

    public String unequip(CosmeticSlot slot) {
        return equipped.remove(slot);
    }

    public Map<CosmeticSlot, String> equippedCosmetics() {
        return Map.copyOf(equipped);
    }

    public String weaponSkin(WeaponType weaponType) {
        return weaponSkins.get(weaponType);
    }

    public void selectWeaponSkin(WeaponType weaponType, String cosmeticId) {
        weaponSkins.put(weaponType, cosmeticId);
    }

    public String clearWeaponSkin(WeaponType weaponType) {
        return weaponSkins.remove(weaponType);
    }

    public Map<WeaponType, String> selectedWeaponSkins() {
        return Map.copyOf(weaponSkins);
    }

    public ProfileData data() {
        return new ProfileData(playerId, ownershipExpirations, equipped, weaponSkins);
    }

    public PlayerCosmeticSnapshot snapshot() {
        return data().snapshot();
    }

    public void replace(ProfileData data) {
        // Data for another player is rejected before anything is cleared; each map is then cleared
        // and refilled, so no entry from the previous state survives.
        if (!playerId.equals(data.playerId())) {
            throw new IllegalArgumentException("不能用其他玩家的资料替换当前资料");
        }
        ownershipExpirations.clear();
        ownershipExpirations.putAll(data.ownershipExpirations());
        equipped.clear();
        equipped.putAll(data.equippedCosmetics());
        weaponSkins.clear();
        weaponSkins.putAll(data.selectedWeaponSkins());
    }
}
