// Stand-in for the Paper server (the host that loads the plug-in): a small working replacement written for IxlezaCosmetic, not the real library.
package stubserver;

import java.util.Arrays;
import java.util.HashMap;

import net.kyori.adventure.text.Component;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/** A fixed number of slots; an empty slot holds null. */
class StandInInventory implements Inventory {
    final ItemStack[] contents;
    final Component title;
    private final InventoryHolder holder;

    StandInInventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.contents = new ItemStack[size];
        this.title = title;
    }

    @Override
    public int getSize() {
        return contents.length;
    }

    @Override
    public ItemStack getItem(int index) {
        return contents[index];
    }

    @Override
    public void setItem(int index, ItemStack item) {
        contents[index] = item == null || item.isEmpty() ? null : item.clone();
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftovers = new HashMap<>();
        for (int index = 0; index < items.length; index++) {
            ItemStack item = items[index];
            int slot = firstFree(item);
            if (slot < 0) {
                // Bukkit spreads an item over partial stacks and free slots, returning only the
                // rest; here each item goes whole into one slot or comes back whole.
                leftovers.put(index, item);
            } else if (getItem(slot) == null) {
                setItem(slot, item);
            } else {
                ItemStack merged = getItem(slot).clone();
                merged.setAmount(merged.getAmount() + item.getAmount());
                setItem(slot, merged);
            }
        }
        return leftovers;
    }

    /** A slot holding a similar stackable item, else the first empty one; -1 when full. */
    private int firstFree(ItemStack item) {
        int empty = -1;
        for (int slot = 0; slot < storageSize(); slot++) {
            ItemStack current = getItem(slot);
            if (current == null) {
                empty = empty < 0 ? slot : empty;
            } else if (stackable(item) && current.isSimilar(item) && current.getAmount() + item.getAmount() <= 64) {
                return slot;
            }
        }
        return empty;
    }

    private static boolean stackable(ItemStack item) {
        return !item.getType().name().matches(".*(HELMET|CHESTPLATE|LEGGINGS|BOOTS|SWORD|AXE|SPEAR|BOW|MACE|TRIDENT|SHIELD|ELYTRA)");
    }

    int storageSize() {
        return contents.length;
    }

    @Override
    public ItemStack[] getContents() {
        return Arrays.copyOf(contents, contents.length);
    }

    @Override
    public ItemStack[] getStorageContents() {
        return Arrays.copyOf(contents, storageSize());
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }

    @Override
    public void clear() {
        for (int slot = 0; slot < contents.length; slot++) {
            setItem(slot, null);
        }
    }
}
