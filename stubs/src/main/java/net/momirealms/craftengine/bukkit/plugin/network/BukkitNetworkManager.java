// Stand-in for CraftEngine: a small working replacement written for IxlezaCosmetic, not the real library.
package net.momirealms.craftengine.bukkit.plugin.network;

import java.util.UUID;

import net.momirealms.craftengine.bukkit.plugin.user.BukkitServerPlayer;

import org.bukkit.Bukkit;

public class BukkitNetworkManager {
    private static final BukkitNetworkManager INSTANCE = new BukkitNetworkManager();

    public static BukkitNetworkManager instance() {
        return INSTANCE;
    }

    /** The online player as CraftEngine tracks them; null when not online. */
    public BukkitServerPlayer getOnlineUser(UUID uuid) {
        return Bukkit.getPlayer(uuid) == null ? null : new BukkitServerPlayer();
    }
}
