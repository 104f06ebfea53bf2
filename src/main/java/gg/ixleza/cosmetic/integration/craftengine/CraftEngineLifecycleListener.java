/*
 * Reacts to CraftEngine reload events by rebuilding the plugin's runtime cosmetic content on the
 * next server tick, then logging either how many definitions the catalog now holds or the failure
 * message.
 */
package gg.ixleza.cosmetic.integration.craftengine;

import gg.ixleza.cosmetic.IxlezaCosmeticPlugin;

import java.util.Objects;

import net.momirealms.craftengine.bukkit.api.event.CraftEngineReloadEvent;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

public final class CraftEngineLifecycleListener implements Listener {
    private final IxlezaCosmeticPlugin plugin;

    public CraftEngineLifecycleListener(final IxlezaCosmeticPlugin plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onCraftEngineReload(final CraftEngineReloadEvent ignored) {
        // Deferring with runTask lets the reload event finish before the rebuild starts, and runs
        // the rebuild on the main server thread.
        this.plugin.getServer().getScheduler().runTask(this.plugin, this::synchronizeCatalog);
    }

    private void synchronizeCatalog() {
        // The plugin can be disabled between scheduling and running, in which case nothing is
        // rebuilt.
        if (!this.plugin.isEnabled()) {
            return;
        }
        try {
            this.plugin.reloadRuntimeContent();
            this.plugin.getLogger().info(
                    "CraftEngine 时装目录同步完成，有效时装：" + this.plugin.content().catalog().definitions().size());
        } catch (final Exception exception) {
            this.plugin.getLogger().severe("CraftEngine 重载后同步时装目录失败：" + exception.getMessage());
        }
    }
}
