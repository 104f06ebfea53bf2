/*
 * Loads a player's profile through ProfileManager when they join and unloads it when they quit.
 */
package gg.ixleza.cosmetic.profile;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class ProfileListener implements Listener {
    private final ProfileManager profiles;

    public ProfileListener(ProfileManager profiles) {
        this.profiles = profiles;
    }

    /**
     * LOWEST runs before other handlers of the join event, so loading begins first.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent event) {
        profiles.loadOnline(event.getPlayer());
    }

    /**
     * MONITOR runs after every other quit handler, so unloading comes last.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        profiles.unload(event.getPlayer());
    }
}
