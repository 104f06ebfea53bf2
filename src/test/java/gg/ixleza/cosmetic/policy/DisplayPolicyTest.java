/*
 * Writes a display-rules YAML file into a temporary directory and loads it once through
 * DisplayPolicyLoader. The tests then check how DisplayPolicy picks a RenderMode for a slot or
 * weapon through three layers: global, server, then world. A layer that does not set a key falls
 * back to the layer above it. Server and world names match regardless of case, and mayUseActual
 * asks whether any layer allows ACTUAL.
 */
package gg.ixleza.cosmetic.policy;

import gg.ixleza.cosmetic.api.model.CosmeticSlot;
import gg.ixleza.cosmetic.api.model.WeaponType;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import static gg.ixleza.cosmetic.api.model.RenderMode.*;
import static org.junit.jupiter.api.Assertions.*;

/** Loads display-rules.yml the way ContentLoader does and checks the layer resolution. */
class DisplayPolicyTest {
    /**
     * Shared by every test; no test changes it, so test order does not matter.
     */
    private static DisplayPolicy policy;

    /**
     * Static with a static-parameter TempDir, so the file is written and parsed only once for the
     * whole class.
     */
    @BeforeAll
    static void load(@TempDir Path dir) throws IOException {
        var yaml = new StringBuilder("global:\n  slots:\n");
        // Every slot and weapon type is VIRTUAL globally, so any other result must come from the
        // Lobby server or Nether_World layer.
        for (var slot : CosmeticSlot.values()) yaml.append("    ").append(slot.name().toLowerCase(Locale.ROOT)).append(": VIRTUAL\n");
        yaml.append("  weapons:\n");
        for (var type : WeaponType.values()) yaml.append("    ").append(type.name().toLowerCase(Locale.ROOT)).append(": VIRTUAL\n");
        // Names are written in mixed case here while the tests query them in other cases, so the
        // Lobby lookups also exercise case-insensitive matching.
        yaml.append("""
                servers:
                  Lobby:
                    slots:
                      head: ACTUAL
                      chest: HIDDEN
                    weapons:
                      sword: ACTUAL
                    worlds:
                      Nether_World:
                        slots:
                          head: HIDDEN
                        weapons:
                          sword: HIDDEN
                """);
        Path file = dir.resolve("display-rules.yml");
        Files.writeString(file, yaml);
        policy = new DisplayPolicyLoader(file.toFile()).load();
    }

    @Test
    void unknownOrNullServerUsesGlobal() {
        // nether_world is configured only under Lobby, so under an unknown server it has no
        // effect.
        assertEquals(VIRTUAL, policy.mode("survival", "nether_world", CosmeticSlot.HEAD));
        assertEquals(VIRTUAL, policy.mode(null, null, CosmeticSlot.HEAD));
    }

    @Test
    void serverOverridesGlobalAndFallsBackForMissingSlots() {
        assertEquals(ACTUAL, policy.mode("lobby", "world", CosmeticSlot.HEAD));
        // Lobby sets no value for FEET, so the global VIRTUAL applies.
        assertEquals(VIRTUAL, policy.mode("lobby", "world", CosmeticSlot.FEET));
    }

    @Test
    void worldOverridesServerAndFallsBackToServer() {
        assertEquals(HIDDEN, policy.mode("lobby", "nether_world", CosmeticSlot.HEAD));
        // Not set in the world: the server value, not the global one.
        assertEquals(HIDDEN, policy.mode("lobby", "nether_world", CosmeticSlot.CHEST));
        // LEGS is set neither in the world nor on the server, so the lookup climbs all the way to
        // global.
        assertEquals(VIRTUAL, policy.mode("lobby", "nether_world", CosmeticSlot.LEGS));
    }

    @Test
    void weaponModesUseTheSameLayers() {
        assertEquals(VIRTUAL, policy.weaponMode("other", "world", WeaponType.SWORD));
        assertEquals(ACTUAL, policy.weaponMode("lobby", "world", WeaponType.SWORD));
        assertEquals(HIDDEN, policy.weaponMode("lobby", "nether_world", WeaponType.SWORD));
        // BOW appears only in the global layer, so VIRTUAL holds even inside Nether_World.
        assertEquals(VIRTUAL, policy.weaponMode("lobby", "nether_world", WeaponType.BOW));
    }

    @Test
    void serverAndWorldNamesIgnoreCase() {
        assertEquals(HIDDEN, policy.mode("LOBBY", "NETHER_world", CosmeticSlot.HEAD));
        assertEquals(HIDDEN, policy.weaponMode("lObBy", "Nether_World", WeaponType.SWORD));
    }

    @Test
    void mayUseActualLooksAtEveryLayer() {
        // HEAD qualifies because the Lobby server layer sets ACTUAL, even though its world hides
        // it; CHEST and BOW are ACTUAL in no layer.
        assertTrue(policy.mayUseActual(CosmeticSlot.HEAD));
        assertFalse(policy.mayUseActual(CosmeticSlot.CHEST));
        assertTrue(policy.mayUseActual(WeaponType.SWORD));
        assertFalse(policy.mayUseActual(WeaponType.BOW));
    }
}
