// Stand-in for PacketEvents: a small working replacement written for IxlezaCosmetic, not the real library.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.item.ItemStack;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike PacketEvents, this stub has no getter for the state id or the carried item.
 */
public class WrapperPlayServerWindowItems extends PacketWrapper<WrapperPlayServerWindowItems> {
    private int windowId;
    private int stateId;
    private List<ItemStack> items;
    private ItemStack carriedItem;

    public WrapperPlayServerWindowItems(int windowId, int stateId, List<ItemStack> items, ItemStack carriedItem) {
        super(PacketType.Play.Server.WINDOW_ITEMS);
        this.windowId = windowId;
        this.stateId = stateId;
        this.items = items;
        this.carriedItem = carriedItem;
    }

    /**
     * Takes the source wrapper's list itself, not a copy, so edits through getItems reach the
     * source too; PacketEvents decodes a fresh list from the packet's bytes.
     */
    public WrapperPlayServerWindowItems(PacketSendEvent event) {
        super(event);
        WrapperPlayServerWindowItems source = source(event);
        this.windowId = source.windowId;
        this.stateId = source.stateId;
        this.items = source.items;
        this.carriedItem = source.carriedItem;
    }

    public int getWindowId() {
        return windowId;
    }

    public List<ItemStack> getItems() {
        return items;
    }

    public void setItems(List<ItemStack> items) {
        this.items = items;
    }

    @Override
    public WrapperPlayServerWindowItems copy() {
        List<ItemStack> copied = new ArrayList<>();
        items.forEach(item -> copied.add(item.copy()));
        return new WrapperPlayServerWindowItems(windowId, stateId, copied, carriedItem == null ? null : carriedItem.copy());
    }

    @Override
    public String toString() {
        List<String> shown = new ArrayList<>();
        for (int slot = 0; slot < items.size(); slot++) {
            if (!items.get(slot).isEmpty()) {
                shown.add(slot + "=" + items.get(slot));
            }
        }
        return "WindowItems(window " + windowId + ": " + shown + ")";
    }
}
