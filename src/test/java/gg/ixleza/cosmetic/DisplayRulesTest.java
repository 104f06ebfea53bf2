/*
 * Checks the shipped display rules with a world override: the head slot renders VIRTUAL in the
 * default world and HIDDEN in hidden_world, and moving both players between worlds switches what
 * Alex is sent.
 */
package gg.ixleza.cosmetic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gg.ixleza.cosmetic.api.model.CosmeticSlot;
import gg.ixleza.cosmetic.api.model.RenderMode;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 14: the shipped display rules, layered per server and world. */
class DisplayRulesTest {
    @TempDir
    Path folder;

    @Test
    void aWorldOverrideHidesTheHeadCosmeticInThatWorldOnly() throws Exception {
        try (TestServer test = TestServer.start(folder)) {
            test.join("Steve", "en_us");
            test.join("Alex", "en_us");
            test.run("fotiacosmetic grant Steve slot head crown", "fotiacosmetic equip Steve slot head crown");
            assertEquals(RenderMode.VIRTUAL, test.plugin.api().renderMode("default", "world", CosmeticSlot.HEAD));
            assertTrue(test.run("packets Alex").toString().contains("HELMET=GOLDEN_HELMET"));
            // Both players move so Alex is still near enough to receive Steve's equipment packets.
            test.run("world Steve hidden_world", "world Alex hidden_world");
            assertEquals(RenderMode.HIDDEN, test.plugin.api().renderMode("default", "hidden_world", CosmeticSlot.HEAD));
            java.util.List<String> seen = test.run("packets Alex");
            // A HIDDEN slot is sent as empty; Steve wears no real helmet here, so nothing else is
            // shown.
            assertTrue(seen.getLast().endsWith("HELMET=empty])"), seen::toString);
            test.run("world Steve world", "world Alex world");
            // Back in the default world the crown is sent again, so the hidden state does not
            // persist.
            assertTrue(test.run("packets Alex").getLast().endsWith("HELMET=GOLDEN_HELMET x1 {item_model=ixleza:crown}])"));
        }
    }
}
