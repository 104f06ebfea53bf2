/*
 * Resolves cosmetic item ids against CraftEngine's item registry. It checks whether an id names a
 * loaded custom item, builds a stack for an optional player, and stamps a rendered stack with the
 * custom id for server-side use.
 */
package gg.ixleza.cosmetic.item;

import java.util.Optional;

import net.momirealms.craftengine.bukkit.api.CraftEngineItems;
import net.momirealms.craftengine.bukkit.item.BukkitItem;
import net.momirealms.craftengine.bukkit.item.BukkitItemDefinition;
import net.momirealms.craftengine.bukkit.item.BukkitItemManager;
import net.momirealms.craftengine.bukkit.plugin.network.BukkitNetworkManager;
import net.momirealms.craftengine.bukkit.plugin.user.BukkitServerPlayer;
import net.momirealms.craftengine.core.util.Key;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

public final class CraftEngineItemSource implements ItemSource {
    @Override
    public boolean valid(final String id) {
        try {
            final Key key = Key.of(id);
            // While CraftEngine has loaded no items at all, every well-formed id is accepted; once
            // items are loaded, only registered ids pass. A malformed id makes Key.of throw, which
            // yields false.
            return CraftEngineItems.loadedItems().isEmpty() || CraftEngineItems.byId(key) != null;
        } catch (final IllegalArgumentException ignored) {
            return false;
        }
    }

    @Override
    public Optional<ItemStack> build(final String id, final @Nullable Player player) {
        try {
            final BukkitItemDefinition customItem = CraftEngineItems.byId(Key.of(id));
            if (customItem == null) {
                return Optional.empty();
            }
            final ItemStack serverStack = customItem.buildBukkitItem();
            final BukkitServerPlayer craftEnginePlayer = player == null ? null : BukkitNetworkManager.instance()
                    .getOnlineUser(player.getUniqueId());
            // The result of s2c is used when present; when it is empty, the server-built stack is
            // returned as is. With a null player the CraftEngine user passed is null.
            return BukkitItemManager.instance().s2c(serverStack, craftEnginePlayer).or(() -> Optional.of(serverStack));
        } catch (final IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }

    @Override
    public ItemStack prepareServerCarrier(final String id, final ItemStack rendered) {
        // The rendered stack is cloned before wrapping, so the caller's stack is not the one given
        // the custom id.
        final BukkitItem carrier = BukkitItemManager.instance().wrap(rendered.clone());
        carrier.customId(Key.of(id));
        return carrier.getBukkitItem();
    }
}
