/*
 * Defers a player's updateInventory call to a task handed to the injected consumer. The plugin
 * constructor routes that task through the Bukkit scheduler's runTask, and the other constructor
 * accepts any executor, for example one that runs the task inline.
 */
package gg.ixleza.cosmetic.render;

import java.util.Objects;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Schedules a player's inventory refresh on the next tick. */
final class InventorySynchronizer {
    private final Consumer<Runnable> nextTick;

    InventorySynchronizer(Plugin plugin) {
        this(task -> Bukkit.getScheduler().runTask(plugin, task));
    }

    InventorySynchronizer(Consumer<Runnable> nextTick) {
        // A null consumer is rejected here instead of failing later on the first refresh.
        this.nextTick = Objects.requireNonNull(nextTick, "nextTick");
    }

    void refresh(Player owner) {
        nextTick.accept(owner::updateInventory);
    }
}
