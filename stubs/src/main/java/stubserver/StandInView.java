// Stand-in for the Paper server (the host that loads the plug-in): a small working replacement written for IxlezaCosmetic, not the real library.
package stubserver;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** A window: the top inventory above the player's own; raw slots past the top are the player's slots 0-35. */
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
    public Inventory getBottomInventory() {
        return player.getInventory();
    }

    @Override
    public HumanEntity getPlayer() {
        return player;
    }

    @Override
    public ItemStack getCursor() {
        return cursor;
    }
}
