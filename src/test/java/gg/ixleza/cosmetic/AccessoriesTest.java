package gg.ixleza.cosmetic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Player;
import org.bukkit.entity.PufferFish;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 13: back and balloon accessories as packet entities (VIRTUAL) and as real entities (ACTUAL). */
class AccessoriesTest {
    private static final String ACTUAL_RULES = """
            global:
              slots: {head: VIRTUAL, chest: VIRTUAL, legs: VIRTUAL, feet: VIRTUAL, off_hand: VIRTUAL, back: ACTUAL, balloon: ACTUAL}
              weapons: {sword: VIRTUAL, bow: VIRTUAL, axe: VIRTUAL, pickaxe: VIRTUAL, crossbow: VIRTUAL, mace: VIRTUAL,
                        spear: VIRTUAL, trident: VIRTUAL, shield: VIRTUAL}
            """;

    @TempDir
    Path folder;

    private static TestServer accessorised(Path folder) throws Exception {
        TestServer test = TestServer.start(folder);
        test.join("Steve", "en_us");
        test.join("Alex", "en_us");
        test.run("fotiacosmetic grant Steve slot back angel_wings", "fotiacosmetic grant Steve slot balloon red_balloon",
                "fotiacosmetic equip Steve slot back angel_wings", "fotiacosmetic equip Steve slot balloon red_balloon");
        return test;
    }

    private static long count(List<String> lines, String start) {
        return lines.stream().filter(line -> line.startsWith("  " + start)).count();
    }

    @Test
    void virtualAccessoriesAreSpawnedMovedAndDestroyedForViewers() throws Exception {
        try (TestServer test = accessorised(folder)) {
            List<String> spawned = test.run("packets Alex");
            assertEquals(3, count(spawned, "SpawnEntity"));
            assertTrue(spawned.stream().anyMatch(line -> line.contains("HELMET=FEATHER x1 {item_model=ixleza:angel_wings}")));
            assertTrue(spawned.stream().anyMatch(line -> line.matches("  SetPassengers\\(entity 101: \\[\\d+]\\)")));
            assertEquals(1, count(spawned, "AttachEntity"));

            test.run("move Steve 1 64 1");
            assertEquals(2, count(test.run("packets Alex"), "EntityRelativeMoveAndRotation"));
            test.run("move Steve 30 64 1");
            assertEquals(2, count(test.run("packets Alex"), "EntityPositionSync"));

            test.run("move Alex 200 64 0");
            test.server.tick(25);
            assertEquals(2, count(test.run("packets Alex"), "DestroyEntities"));
            test.run("move Alex 20 64 0");
            test.server.tick(25);
            assertEquals(3, count(test.run("packets Alex"), "SpawnEntity"));

            test.run("fotiacosmetic unequip Steve slot back", "fotiacosmetic unequip Steve slot balloon");
            assertEquals(2, count(test.run("packets Alex"), "DestroyEntities"));
        }
    }

    @Test
    void actualAccessoriesAreRealEntitiesThatFollowAndGo() throws Exception {
        TestServer.write(folder, "display-rules.yml", ACTUAL_RULES);
        try (TestServer test = accessorised(folder)) {
            World world = Bukkit.getWorlds().getFirst();
            Player steve = test.server.player("Steve");
            Player alex = test.server.player("Alex");
            assertEquals(2, world.getEntitiesByClass(ArmorStand.class).size());
            PufferFish anchor = world.getEntitiesByClass(PufferFish.class).iterator().next();
            assertEquals(steve, anchor.getLeashHolder());
            test.run("move Steve 5 64 0");
            assertTrue(world.getEntitiesByClass(ArmorStand.class).stream().allMatch(stand -> stand.getLocation().getX() > 3));
            // Facing west (yaw 90) the balloon, 0.6 behind and 0.8 to the left, is at +x and +z.
            test.run("move Steve 10 64 10 90");
            Location balloon = anchor.getLocation();
            assertEquals(10.6, balloon.getX(), 1e-9);
            assertEquals(10.8, balloon.getZ(), 1e-9);
            test.run("move Alex 200 64 0");
            test.server.tick(25);
            assertTrue(world.getEntitiesByClass(ArmorStand.class).stream().noneMatch(alex::canSee));

            test.run("fotiacosmetic unequip Steve slot balloon");
            assertTrue(world.getEntitiesByClass(PufferFish.class).isEmpty());
            test.run("quit Steve");
            assertTrue(world.getEntitiesByClass(ArmorStand.class).isEmpty());
        }
    }

    @Test
    void aWorldChangeRebuildsThemAndDeathRemovesThemUntilRespawn() throws Exception {
        TestServer.write(folder, "display-rules.yml", ACTUAL_RULES);
        try (TestServer test = accessorised(folder)) {
            test.run("world Steve nether");
            World world = Bukkit.getWorlds().getFirst();
            World nether = test.server.player("Steve").getWorld();
            assertTrue(world.getEntitiesByClass(ArmorStand.class).isEmpty());
            assertEquals(2, nether.getEntitiesByClass(ArmorStand.class).size());
            test.run("die Steve");
            assertTrue(nether.getEntitiesByClass(ArmorStand.class).isEmpty());
            test.run("respawn Steve");
            assertEquals(2, nether.getEntitiesByClass(ArmorStand.class).size());
            test.close();
            assertTrue(nether.getEntitiesByClass(ArmorStand.class).isEmpty());
        }
    }

    @Test
    void taggedEntitiesLeftFromAnEarlierRunAreRemovedAtStart() throws Exception {
        try (TestServer test = TestServer.start(folder)) {
            World world = Bukkit.getWorlds().getFirst();
            Bukkit.getPluginManager().disablePlugin(test.plugin);
            ArmorStand orphan = world.spawn(new Location(world, 0, 64, 0), ArmorStand.class, stand -> stand
                    .getPersistentDataContainer().set(test.plugin.keys().accessoryOwner(), PersistentDataType.STRING, "x"));
            ArmorStand unrelated = world.spawn(new Location(world, 0, 64, 0), ArmorStand.class, stand -> { });
            test.server.enablePlugins();
            assertFalse(orphan.isValid());
            assertTrue(unrelated.isValid());
        }
    }
}
