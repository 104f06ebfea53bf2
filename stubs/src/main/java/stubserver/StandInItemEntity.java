// Stand-in for the Paper server (the host that loads the plug-in): a small working replacement written for IxlezaCosmetic, not the real library.
package stubserver;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

final class StandInItemEntity extends StandInEntity implements Item {
    private ItemStack stack;

    StandInItemEntity(StandInServer server, StandInWorld world, Location location, ItemStack stack) {
        super(server, world, location, "item", UUID.randomUUID());
        this.stack = stack.clone();
    }

    @Override
    public ItemStack getItemStack() {
        return stack.clone();
    }

    @Override
    public void setItemStack(ItemStack stack) {
        this.stack = stack.clone();
    }

    @Override
    String describe() {
        return super.describe() + " " + stack;
    }
}
