// Stand-in for the Paper server (the host that loads the plug-in): a small working replacement written for IxlezaCosmetic, not the real library.
package stubserver;

import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** Slots 0-8 hotbar, 9-35 storage, 36 boots, 37 leggings, 38 chestplate, 39 helmet, 40 off hand. */
final class StandInPlayerInventory extends StandInInventory implements PlayerInventory {
    private final StandInPlayer owner;
    private int heldSlot;

    StandInPlayerInventory(StandInPlayer owner) {
        super(owner, 41, null);
        this.owner = owner;
    }

    @Override
    public void setItem(int index, ItemStack item) {
        super.setItem(index, item);
        owner.slotChanged(index);
    }

    @Override
    int storageSize() {
        return 36;
    }

    static int index(EquipmentSlot slot, int heldSlot) {
        return switch (slot) {
            case HAND -> heldSlot;
            case OFF_HAND -> 40;
            case FEET -> 36;
            case LEGS -> 37;
            case CHEST -> 38;
            case HEAD -> 39;
            case BODY -> throw new IllegalArgumentException("Players have no body slot");
        };
    }

    @Override
    public ItemStack getItem(EquipmentSlot slot) {
        ItemStack item = getItem(index(slot, heldSlot));
        return item == null ? ItemStack.empty() : item;
    }

    @Override
    public void setItem(EquipmentSlot slot, ItemStack item) {
        setItem(index(slot, heldSlot), item);
    }

    @Override
    public ItemStack getItemInMainHand() {
        return getItem(EquipmentSlot.HAND);
    }

    @Override
    public void setItemInMainHand(ItemStack item) {
        setItem(EquipmentSlot.HAND, item);
    }

    @Override
    public ItemStack getItemInOffHand() {
        return getItem(EquipmentSlot.OFF_HAND);
    }

    @Override
    public void setItemInOffHand(ItemStack item) {
        setItem(EquipmentSlot.OFF_HAND, item);
    }

    @Override
    public ItemStack getHelmet() {
        return getItem(39);
    }

    @Override
    public ItemStack getChestplate() {
        return getItem(38);
    }

    @Override
    public ItemStack getLeggings() {
        return getItem(37);
    }

    @Override
    public ItemStack getBoots() {
        return getItem(36);
    }

    @Override
    public int getHeldItemSlot() {
        return heldSlot;
    }

    @Override
    public void setHeldItemSlot(int slot) {
        // No range check is made here: Paper's setHeldItemSlot throws IllegalArgumentException for
        // a slot outside 0 to 8, while this stub stores any value, and later main-hand lookups
        // read that raw index.
        heldSlot = slot;
        owner.slotChanged(slot);
    }
}
