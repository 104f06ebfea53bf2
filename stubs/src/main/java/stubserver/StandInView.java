// Stand-in for the Paper server (the host that loads the plug-in): a small working replacement written for IxlezaCosmetic, not the real library.
package stubserver;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * A window with the player's own inventory below the top one, numbered as the client numbers it:
 * with no container open, 0-4 crafting, 5-8 helmet to boots, 9-35 storage, 36-44 hotbar, 45 off
 * hand; with a container, its slots first, then storage and hotbar.
 */
final class StandInView implements InventoryView {
    private final Inventory top;
    private final StandInPlayer player;
    ItemStack cursor;

    StandInView(Inventory top, StandInPlayer player) {
        this.top = top;
        this.player = player;
    }

    @Override
    public Inventory getTopInventory() {
        return top;
    }

    @Override
    public HumanEntity getPlayer() {
        return player;
    }

    @Override
    public ItemStack getCursor() {
        return cursor;
    }

    private boolean ownInventory() {
        return top.getHolder() == player;
    }

    @Override
    public Inventory getInventory(int rawSlot) {
        // A negative slot, such as a click outside the window, gives the top inventory here, where
        // Bukkit returns null.
        return rawSlot < (ownInventory() ? 5 : top.getSize()) ? top : player.getInventory();
    }

    @Override
    public int convertSlot(int rawSlot) {
        if (ownInventory()) {
            if (rawSlot < 5) {
                return rawSlot;
            }
            if (rawSlot < 9) {
                return 44 - rawSlot;
            }
            return rawSlot < 36 ? rawSlot : rawSlot == 45 ? 40 : rawSlot - 36;
        }
        int below = rawSlot - top.getSize();
        return below < 0 ? rawSlot : below < 27 ? below + 9 : below - 27;
    }
}
