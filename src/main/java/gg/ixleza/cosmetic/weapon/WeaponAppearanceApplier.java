/*
 * Builds a skinned weapon by cloning the real item and copying only selected data components from
 * an appearance template. Components that are not selected, such as enchantments and damage, stay
 * as they were on the original. Which components are copied depends on the cosmetic definition:
 * whether it replaces the material, its item source, and which text, glow and flag settings it
 * sets.
 */
package gg.ixleza.cosmetic.weapon;

import gg.ixleza.cosmetic.catalog.CosmeticDefinition;
import gg.ixleza.cosmetic.catalog.ItemSourceType;

import io.papermc.paper.datacomponent.DataComponentType;
import io.papermc.paper.datacomponent.DataComponentTypes;

import java.util.HashSet;
import java.util.Set;

import org.bukkit.inventory.ItemStack;

public final class WeaponAppearanceApplier {
    /**
     * The model-related group. It is copied whole when the material is replaced or the source is
     * CRAFTENGINE; otherwise each model component is copied only if the definition sets it, and
     * DYED_COLOR is not copied.
     */
    private static final Set<DataComponentType> MODEL_TYPES = Set.of(
            DataComponentTypes.ITEM_MODEL,
            DataComponentTypes.CUSTOM_MODEL_DATA,
            DataComponentTypes.TOOLTIP_STYLE,
            DataComponentTypes.DYED_COLOR
    );

    public ItemStack apply(ItemStack original, ItemStack appearanceTemplate, CosmeticDefinition definition) {
        ItemStack result = original.clone();
        if (definition.replaceWeaponMaterial()) {
            // The material is swapped before any components are copied, so the copied data lands
            // on the new type.
            result.setType(appearanceTemplate.getType());
        }

        Set<DataComponentType> copiedTypes = new HashSet<>();
        if (definition.replaceWeaponMaterial() || definition.visualItem().source() == ItemSourceType.CRAFTENGINE) {
            copiedTypes.addAll(MODEL_TYPES);
        } else {
            if (definition.visualItem().itemModel() != null) {
                copiedTypes.add(DataComponentTypes.ITEM_MODEL);
            }
            if (definition.visualItem().customModelData() != null) {
                copiedTypes.add(DataComponentTypes.CUSTOM_MODEL_DATA);
            }
            if (definition.visualItem().tooltipStyle() != null) {
                copiedTypes.add(DataComponentTypes.TOOLTIP_STYLE);
            }
        }
        // A configured name replaces both name components, so neither the original's custom name
        // nor its item name shows through.
        if (!definition.visualItem().text().names().isEmpty()) {
            copiedTypes.add(DataComponentTypes.CUSTOM_NAME);
            copiedTypes.add(DataComponentTypes.ITEM_NAME);
        }
        if (!definition.visualItem().text().lore().isEmpty()) {
            copiedTypes.add(DataComponentTypes.LORE);
        }
        // Glint is copied when glow is configured or for CRAFTENGINE sources, which can carry
        // their own glint.
        if (definition.visualItem().glow() != null || definition.visualItem().source() == ItemSourceType.CRAFTENGINE) {
            copiedTypes.add(DataComponentTypes.ENCHANTMENT_GLINT_OVERRIDE);
        }
        if (!definition.visualItem().flags().isEmpty()) {
            copiedTypes.add(DataComponentTypes.HIDE_ADDITIONAL_TOOLTIP);
            copiedTypes.add(DataComponentTypes.HIDE_TOOLTIP);
        }

        // A selected component the template lacks is removed from the result first. The original's
        // value is therefore not kept; for example, an original CUSTOM_NAME disappears when names
        // are configured but the template has none.
        for (DataComponentType type : copiedTypes) {
            if (!appearanceTemplate.hasData(type)) {
                result.unsetData(type);
            }
        }
        result.copyDataFrom(appearanceTemplate, copiedTypes::contains);
        // The stack size always comes from the original, whatever the template's amount is.
        result.setAmount(original.getAmount());
        return result;
    }
}
