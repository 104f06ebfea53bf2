/*
 * Contract for a backend that checks and builds items by id; by default the server-side carrier is
 * just a copy of the rendered stack.
 */
package gg.ixleza.cosmetic.item;

import java.util.Optional;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

public interface ItemSource {
    boolean valid(String id);

    Optional<ItemStack> build(String id, @Nullable Player player);

    default ItemStack prepareServerCarrier(final String id, final ItemStack rendered) {
        return rendered.clone();
    }
}
