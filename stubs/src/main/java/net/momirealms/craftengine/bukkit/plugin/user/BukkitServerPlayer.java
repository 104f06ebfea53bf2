// Stand-in for CraftEngine: a small working replacement written for IxlezaCosmetic, not the real library.
package net.momirealms.craftengine.bukkit.plugin.user;

/** An online player as CraftEngine tracks them; the item conversion here does not read them. */
public class BukkitServerPlayer {
}
