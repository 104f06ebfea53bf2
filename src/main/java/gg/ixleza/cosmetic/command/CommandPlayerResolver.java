/*
 * Resolves a command's player argument to a UUID and a display name. The order is an exact online
 * name match, then UUID text, then the server's offline-player cache. Blank input and unknown
 * names give an empty result.
 */
package gg.ixleza.cosmetic.command;

import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

final class CommandPlayerResolver {
    Optional<PlayerTarget> resolve(String raw) {
        if (raw == null || raw.isBlank()) {
            return Optional.empty();
        }
        // Online players win first and show their real name instead of the typed text.
        Player online = Bukkit.getPlayerExact(raw);
        if (online != null) {
            return Optional.of(new PlayerTarget(online.getUniqueId(), online.getName()));
        }
        try {
            UUID playerId = UUID.fromString(raw);
            // A valid UUID string is accepted without checking that such a player exists, and the
            // raw text is shown as the name.
            return Optional.of(new PlayerTarget(playerId, raw));
        } catch (IllegalArgumentException ignored) {
            // Only names that Bukkit already has cached are found, so an unknown name returns
            // empty.
            OfflinePlayer cached = Bukkit.getOfflinePlayerIfCached(raw);
            if (cached == null) {
                return Optional.empty();
            }
            return Optional.of(new PlayerTarget(cached.getUniqueId(), raw));
        }
    }

    record PlayerTarget(UUID playerId, String displayName) {
    }
}
