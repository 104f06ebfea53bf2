/*
 * Exercises PlayerProfile's grant, expiry and revoke rules. An expiry of 0 means permanent, and a
 * grant succeeds only when it lengthens ownership. An expired entry stays listed until replaced.
 * Revoking a cosmetic clears every slot and weapon selection that names it.
 */
package gg.ixleza.cosmetic.profile;

import gg.ixleza.cosmetic.api.model.CosmeticSlot;
import gg.ixleza.cosmetic.api.model.WeaponType;
import gg.ixleza.cosmetic.storage.ProfileData;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

class PlayerProfileTest {
    /**
     * One hour in milliseconds: 60 × 60 × 1000.
     */
    private static final long HOUR = 3_600_000L;
    /**
     * JUnit builds a new instance for each test method, so every test starts from an empty profile
     * with a random id.
     */
    private final PlayerProfile profile = new PlayerProfile(ProfileData.empty(UUID.randomUUID()));

    private static long now() {
        return System.currentTimeMillis();
    }

    @Test
    void timedGrantCanOnlyBeExtended() {
        // Expiries are taken from the real clock, so a value of now plus an hour is a live timed
        // grant.
        long first = now() + HOUR;
        assertTrue(profile.grant("hat", first));
        assertTrue(profile.owns("hat"));
        assertFalse(profile.grant("hat", first), "same expiry is not an extension");
        assertFalse(profile.grant("hat", first - 1), "earlier expiry is not an extension");
        assertEquals(first, profile.expirationEpochMillis("hat"));
        assertTrue(profile.grant("hat", first + HOUR));
        assertEquals(first + HOUR, profile.expirationEpochMillis("hat"));
        // Upgrading a timed grant to permanent is an extension.
        assertTrue(profile.grant("hat", 0L));
        assertTrue(profile.owns("hat"));
    }

    @Test
    void permanentGrantIsNeverReplaced() {
        assertTrue(profile.grant("cape", 0L));
        assertFalse(profile.grant("cape", 0L));
        // A timed grant is shorter than a permanent one, so it is refused and the stored expiry
        // stays 0.
        assertFalse(profile.grant("cape", now() + HOUR));
        assertEquals(0L, profile.expirationEpochMillis("cape"));
    }

    @Test
    void negativeExpiryRejected() {
        // The failed call leaves no entry behind, as the next line checks.
        assertThrows(IllegalArgumentException.class, () -> profile.grant("hat", -1L));
        assertFalse(profile.owns("hat"));
    }

    @Test
    void expiredGrantIsReportedAndCanBeGrantedAgain() {
        // Already an hour in the past: the grant is stored, but owns reports false.
        long expiry = now() - HOUR;
        profile.grant("old", expiry);
        profile.grant("forever", 0L);
        assertFalse(profile.owns("old"));
        // Nothing is reported at one millisecond before the expiry, and the permanent entry stored
        // as 0 is not listed even though 0 is below the bound.
        assertEquals(List.of(), profile.expiredCosmetics(expiry - 1));
        // The bound is inclusive: at the expiry instant the entry counts as expired.
        assertEquals(List.of("old"), profile.expiredCosmetics(expiry));
        // An expired entry does not block a new grant.
        assertTrue(profile.grant("old", now() + HOUR));
        assertTrue(profile.owns("old"));
    }

    @Test
    void revokeClearsSelectionsOfThatCosmeticOnly() {
        profile.grant("hat", 0L);
        profile.grant("blade", 0L);
        // The same id sits in two slots and one weapon, so revoke must clear every reference, not
        // only the first.
        profile.equip(CosmeticSlot.HEAD, "hat");
        profile.equip(CosmeticSlot.BACK, "hat");
        profile.selectWeaponSkin(WeaponType.SWORD, "hat");
        profile.selectWeaponSkin(WeaponType.AXE, "blade");

        assertTrue(profile.revoke("hat"));
        assertFalse(profile.owns("hat"));
        assertNull(profile.equipped(CosmeticSlot.HEAD));
        assertNull(profile.equipped(CosmeticSlot.BACK));
        assertNull(profile.weaponSkin(WeaponType.SWORD));
        assertEquals("blade", profile.weaponSkin(WeaponType.AXE));
        // Nothing left to remove the second time.
        assertFalse(profile.revoke("hat"));
    }

    @Test
    void revokeClearsStaleSelectionWithoutOwnership() {
        profile.equip(CosmeticSlot.HEAD, "ghost");
        // Returns false because ghost was never granted, yet the selection is still cleared.
        assertFalse(profile.revoke("ghost"));
        assertNull(profile.equipped(CosmeticSlot.HEAD));
    }
}
