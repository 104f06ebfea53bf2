// Stand-in for PacketEvents: a small working replacement written for IxlezaCosmetic, not the real library.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.item.ItemStack;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/**
 * Unlike PacketEvents, there is no getItem or getStateId here, and the event constructor copies a
 * source wrapper instead of reading the packet's bytes.
 */
public class WrapperPlayServerSetSlot extends PacketWrapper<WrapperPlayServerSetSlot> {
    private int windowId;
    private int stateId;
    private int slot;
    private ItemStack item;

    public WrapperPlayServerSetSlot(int windowId, int stateId, int slot, ItemStack item) {
        super(PacketType.Play.Server.SET_SLOT);
        this.windowId = windowId;
        this.stateId = stateId;
        this.slot = slot;
        this.item = item;
    }

    public WrapperPlayServerSetSlot(PacketSendEvent event) {
        super(event);
        WrapperPlayServerSetSlot source = source(event);
        this.windowId = source.windowId;
        this.stateId = source.stateId;
        this.slot = source.slot;
        this.item = source.item;
    }

    public int getWindowId() {
        return windowId;
    }

    public int getSlot() {
        return slot;
    }

    public void setItem(ItemStack item) {
        this.item = item;
    }

    @Override
    public WrapperPlayServerSetSlot copy() {
        return new WrapperPlayServerSetSlot(windowId, stateId, slot, item.copy());
    }

    @Override
    public String toString() {
        return "SetSlot(window " + windowId + ", slot " + slot + ": " + item + ")";
    }
}
