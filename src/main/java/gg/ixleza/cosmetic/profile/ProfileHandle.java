/*
 * Bundles a profile, its possibly null Bukkit player and a cached online flag; player() only adds
 * @Nullable.
 */
package gg.ixleza.cosmetic.profile;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

public record ProfileHandle(PlayerProfile profile, @Nullable Player player, boolean cachedOnline) {
    @Override
    @Nullable
    public Player player() {
        return player;
    }
}
