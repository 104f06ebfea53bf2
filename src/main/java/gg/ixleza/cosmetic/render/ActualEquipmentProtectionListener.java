package gg.ixleza.cosmetic.render;

import gg.ixleza.cosmetic.IxlezaCosmeticPlugin;
import gg.ixleza.cosmetic.config.ContentSnapshot;

import java.util.List;
import java.util.ListIterator;
import java.util.Objects;
import java.util.function.Supplier;

import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.ItemStack;

/** 防止 ACTUAL 时装物品被移出槽位，在死亡、退出与加入时归还原物品，并按设置在重生后重新穿上时装。 */
public final class ActualEquipmentProtectionListener implements Listener {
    private final ActualEquipmentManager actualEquipment;
    private final Supplier<ContentSnapshot> content;
    private final IxlezaCosmeticPlugin plugin;
    private final InventorySynchronizer inventories;

    public ActualEquipmentProtectionListener(
            ActualEquipmentManager actualEquipment, Supplier<ContentSnapshot> content, IxlezaCosmeticPlugin plugin) {
        this.actualEquipment = Objects.requireNonNull(actualEquipment, "actualEquipment");
        this.content = Objects.requireNonNull(content, "content");
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.inventories = new InventorySynchronizer(plugin);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onClick(InventoryClickEvent event) {
        ItemStack hotbar = event.getHotbarButton() >= 0
                ? event.getWhoClicked().getInventory().getItem(event.getHotbarButton())
                : null;
        if (actualEquipment.tagged(event.getCurrentItem()) || actualEquipment.tagged(event.getCursor())
                || actualEquipment.tagged(hotbar)) {
            refuse(event.getWhoClicked());
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onDrag(InventoryDragEvent event) {
        if (actualEquipment.tagged(event.getOldCursor())
                || event.getNewItems().values().stream().anyMatch(actualEquipment::tagged)) {
            refuse(event.getWhoClicked());
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onSwap(PlayerSwapHandItemsEvent event) {
        if (actualEquipment.tagged(event.getMainHandItem()) || actualEquipment.tagged(event.getOffHandItem())) {
            refuse(event.getPlayer());
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onDrop(PlayerDropItemEvent event) {
        if (actualEquipment.tagged(event.getItemDrop().getItemStack())) {
            refuse(event.getPlayer());
            event.setCancelled(true);
        }
    }

    /** The drops hold the originals instead of the cosmetic items, and the escrow is cleared. */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDeath(PlayerDeathEvent event) {
        List<ItemStack> drops = event.getDrops();
        for (ListIterator<ItemStack> iterator = drops.listIterator(); iterator.hasNext(); ) {
            ItemStack drop = iterator.next();
            if (!actualEquipment.tagged(drop)) {
                continue;
            }
            ItemStack original = actualEquipment.unwrapLoose(drop);
            if (original.getType().isAir()) {
                iterator.remove();
            } else {
                iterator.set(original);
            }
        }
        actualEquipment.clearEscrow(event.getEntity().getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onRespawn(PlayerRespawnEvent event) {
        if (!content.get().settings().render().reEquipAfterDeath()) {
            return;
        }
        Player player = event.getPlayer();
        plugin.getServer().getScheduler().runTask(plugin, () -> plugin.renders().refresh(player.getUniqueId()));
    }

    /** Runs before the profile is unloaded and the render state is forgotten. */
    @EventHandler(priority = EventPriority.LOW)
    public void onQuit(PlayerQuitEvent event) {
        if (content.get().settings().render().restoreOnQuit()) {
            actualEquipment.restoreAll(event.getPlayer());
        }
    }

    /** Cosmetic items left on a player by an earlier session are given back as the originals. */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent event) {
        if (actualEquipment.hasActualEquipment(event.getPlayer())) {
            actualEquipment.restoreAll(event.getPlayer());
        }
    }

    private void refuse(HumanEntity entity) {
        if (entity instanceof Player player) {
            inventories.refresh(player);
        }
    }
}
