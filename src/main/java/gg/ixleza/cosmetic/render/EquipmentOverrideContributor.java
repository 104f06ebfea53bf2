package gg.ixleza.cosmetic.render;

import gg.ixleza.cosmetic.api.model.PlayerCosmeticSnapshot;
import gg.ixleza.cosmetic.config.ContentSnapshot;

import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/** Adds equipment overrides for a player into the target map. */
@FunctionalInterface
public interface EquipmentOverrideContributor {
    /**
     * Implementations add to target and may overwrite entries already there.
     */
    void contribute(Player player, PlayerCosmeticSnapshot profile, ContentSnapshot content, Map<EquipmentSlot, ItemStack> target);
}
