/*
 * Serves plain Minecraft materials, which are looked up by name through Material.matchMaterial.
 */
package gg.ixleza.cosmetic.item;

import java.util.Optional;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

public final class VanillaItemSource implements ItemSource {
    @Override
    public boolean valid(String id) {
        Material material = Material.matchMaterial(id);
        // Rejects unknown names, materials that cannot exist as items, and air; build applies the
        // same test and returns a single-item stack.
        return material != null && material.isItem() && !material.isAir();
    }

    @Override
    public Optional<ItemStack> build(String id, @Nullable Player player) {
        Material material = Material.matchMaterial(id);
        if (material == null || !material.isItem() || material.isAir()) {
            return Optional.empty();
        }
        return Optional.of(ItemStack.of(material));
    }
}
