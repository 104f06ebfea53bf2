/*
 * Ties one menu Inventory to the player it was built for, the MenuState it shows, and a
 * slot-to-MenuAction map that click handling reads back. The inventory must be bound once through
 * inventory(Inventory) before getInventory is used.
 */
package gg.ixleza.cosmetic.gui;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.jetbrains.annotations.NotNull;

/** 菜单 Inventory 的持有者，记录所属玩家、菜单状态与各槽位的点击操作。 */
public final class CosmeticMenuHolder implements InventoryHolder {

    private final UUID playerId;
    private final MenuState state;
    /**
     * Keyed by raw slot index. Registering a second action for the same slot replaces the first,
     * and a slot with no registered action returns null.
     */
    private final Map<Integer, MenuAction> actions = new HashMap<>();
    private Inventory inventory;

    public CosmeticMenuHolder(UUID playerId, MenuState state) {
        this.playerId = playerId;
        this.state = state;
    }

    public UUID playerId() { return playerId; }
    public MenuState state() { return state; }

    /** 渲染器必须在布局项写入之前绑定唯一的真实 Inventory。 */
    public void inventory(Inventory inventory) {
        if (this.inventory != null) throw new IllegalStateException("菜单 Inventory 只能设置一次");
        this.inventory = inventory;
    }

    public void action(int slot, MenuAction action) { actions.put(slot, action); }
    public MenuAction action(int slot) { return actions.get(slot); }

    @Override
    public @NotNull Inventory getInventory() {
        if (inventory == null) throw new IllegalStateException("菜单 Inventory 尚未创建");
        return inventory;
    }
}
