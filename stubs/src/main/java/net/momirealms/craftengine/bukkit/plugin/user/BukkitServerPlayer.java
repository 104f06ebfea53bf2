// Stand-in for CraftEngine: a small working replacement written for IxlezaCosmetic, not the real library.
package net.momirealms.craftengine.bukkit.plugin.user;

import java.util.UUID;

public class BukkitServerPlayer {
    private final UUID uuid;

    public BukkitServerPlayer(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID uuid() {
        return uuid;
    }
}
