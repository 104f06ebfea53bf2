// Stand-in for PacketEvents: a small working replacement written for IxlezaCosmetic, not the real library.
package com.github.retrooper.packetevents.protocol.item;

import java.util.Objects;

/** The protocol form of an item; here it holds a copy of the server's item. */
public class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(org.bukkit.inventory.ItemStack.empty());
    private final org.bukkit.inventory.ItemStack item;

    public ItemStack(org.bukkit.inventory.ItemStack item) {
        this.item = item == null ? org.bukkit.inventory.ItemStack.empty() : item.clone();
    }

    public boolean isEmpty() {
        return item.isEmpty();
    }

    public ItemStack copy() {
        return new ItemStack(item);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemStack that && (isEmpty() && that.isEmpty() || item.equals(that.item));
    }

    @Override
    public int hashCode() {
        return isEmpty() ? 0 : Objects.hash(item);
    }

    @Override
    public String toString() {
        return isEmpty() ? "empty" : item.toString();
    }
}
