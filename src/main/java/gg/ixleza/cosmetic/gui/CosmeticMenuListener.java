package gg.ixleza.cosmetic.gui;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/** 拦截菜单内的全部点击与拖拽，并把顶部菜单槽位的点击交给菜单服务。 */
public final class CosmeticMenuListener implements Listener {
    private final CosmeticMenuService menus;
    private final LongSupplier cooldownMillis;
    /** Time of each player's last accepted click, for the click cooldown. */
    private final Map<UUID, Long> lastClicks = new ConcurrentHashMap<>();

    public CosmeticMenuListener(CosmeticMenuService menus, LongSupplier cooldownMillis) {
        this.menus = Objects.requireNonNull(menus, "menus");
        this.cooldownMillis = Objects.requireNonNull(cooldownMillis, "cooldownMillis");
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onClick(InventoryClickEvent event) {
        if (!(event.getView().getTopInventory().getHolder() instanceof CosmeticMenuHolder holder)) {
            return;
        }
        // Every click while the menu is open is cancelled, so nothing can be taken out of it.
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)
                || !event.getView().getTopInventory().equals(event.getClickedInventory())) {
            return;
        }
        MenuAction action = holder.action(event.getSlot());
        if (action == null) {
            return;
        }
        long now = System.currentTimeMillis();
        Long last = lastClicks.get(player.getUniqueId());
        if (last != null && now - last < cooldownMillis.getAsLong()) {
            return;
        }
        lastClicks.put(player.getUniqueId(), now);
        menus.handle(player, holder, action);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDrag(InventoryDragEvent event) {
        if (event.getView().getTopInventory().getHolder() instanceof CosmeticMenuHolder) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        lastClicks.remove(event.getPlayer().getUniqueId());
    }
}
