// Stand-in for PacketEvents: a small working replacement written for IxlezaCosmetic, not the real library.
package io.github.retrooper.packetevents.util;

import com.github.retrooper.packetevents.protocol.item.ItemStack;

public final class SpigotConversionUtil {
    private SpigotConversionUtil() {
    }

    public static ItemStack fromBukkitItemStack(org.bukkit.inventory.ItemStack item) {
        return new ItemStack(item);
    }
}
