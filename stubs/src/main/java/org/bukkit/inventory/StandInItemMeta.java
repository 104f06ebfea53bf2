// Stand-in for the Paper API: a small working replacement written for IxlezaCosmetic, not the real library.
package org.bukkit.inventory;

import io.papermc.paper.datacomponent.DataComponentType;
import io.papermc.paper.datacomponent.DataComponentTypes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.kyori.adventure.text.Component;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.Repairable;
import org.bukkit.persistence.PersistentDataContainer;
import stubserver.MapDataContainer;

/** Item meta as a copy of a stack's components, flags and persistent data. */
final class StandInItemMeta implements Damageable, Repairable {
    LinkedHashMap<DataComponentType, Object> data = new LinkedHashMap<>();
    EnumSet<ItemFlag> flags;
    LinkedHashMap<NamespacedKey, Object> persistentData;

    StandInItemMeta(Map<DataComponentType, Object> data, Set<ItemFlag> flags, Map<NamespacedKey, Object> persistentData) {
        data.forEach((type, value) -> this.data.put(type, ItemStack.copyValue(value)));
        this.flags = flags.isEmpty() ? EnumSet.noneOf(ItemFlag.class) : EnumSet.copyOf(flags);
        this.persistentData = copyPersistentData(persistentData);
    }

    static LinkedHashMap<NamespacedKey, Object> copyPersistentData(Map<NamespacedKey, Object> source) {
        LinkedHashMap<NamespacedKey, Object> copy = new LinkedHashMap<>();
        source.forEach((key, value) -> copy.put(key, value instanceof byte[] bytes ? bytes.clone() : value));
        return copy;
    }

    static boolean samePersistentData(Map<NamespacedKey, Object> left, Map<NamespacedKey, Object> right) {
        if (!left.keySet().equals(right.keySet())) {
            return false;
        }
        for (Map.Entry<NamespacedKey, Object> entry : left.entrySet()) {
            if (!Objects.deepEquals(entry.getValue(), right.get(entry.getKey()))) {
                return false;
            }
        }
        return true;
    }

    private void put(DataComponentType type, Object value) {
        if (value == null) {
            data.remove(type);
        } else {
            data.put(type, value);
        }
    }

    @Override
    public Component displayName() {
        return (Component) data.get(DataComponentTypes.CUSTOM_NAME);
    }

    @Override
    public void displayName(Component displayName) {
        put(DataComponentTypes.CUSTOM_NAME, displayName);
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<Component> lore() {
        Object lore = data.get(DataComponentTypes.LORE);
        return lore == null ? null : new ArrayList<>((List<Component>) lore);
    }

    @Override
    public void lore(List<? extends Component> lore) {
        put(DataComponentTypes.LORE, lore == null ? null : new ArrayList<Component>(lore));
    }

    @Override
    public boolean hasItemModel() {
        return data.containsKey(DataComponentTypes.ITEM_MODEL);
    }

    @Override
    public NamespacedKey getItemModel() {
        return (NamespacedKey) data.get(DataComponentTypes.ITEM_MODEL);
    }

    @Override
    public void setItemModel(NamespacedKey itemModel) {
        put(DataComponentTypes.ITEM_MODEL, itemModel);
    }

    @Override
    public void setCustomModelData(Integer customModelData) {
        put(DataComponentTypes.CUSTOM_MODEL_DATA, customModelData);
    }

    @Override
    public void setTooltipStyle(NamespacedKey tooltipStyle) {
        put(DataComponentTypes.TOOLTIP_STYLE, tooltipStyle);
    }

    @Override
    public void setEnchantmentGlintOverride(Boolean override) {
        put(DataComponentTypes.ENCHANTMENT_GLINT_OVERRIDE, override);
    }

    @Override
    public void addItemFlags(ItemFlag... itemFlags) {
        flags.addAll(Arrays.asList(itemFlags));
    }

    @Override
    public boolean isUnbreakable() {
        return data.containsKey(DataComponentTypes.UNBREAKABLE);
    }

    @Override
    public void setUnbreakable(boolean unbreakable) {
        put(DataComponentTypes.UNBREAKABLE, unbreakable ? Boolean.TRUE : null);
    }

    @Override
    public int getDamage() {
        return (Integer) data.getOrDefault(DataComponentTypes.DAMAGE, 0);
    }

    @Override
    public void setDamage(int damage) {
        put(DataComponentTypes.DAMAGE, damage == 0 ? null : damage);
    }

    @Override
    public int getRepairCost() {
        return (Integer) data.getOrDefault(DataComponentTypes.REPAIR_COST, 0);
    }

    @Override
    public void setRepairCost(int cost) {
        put(DataComponentTypes.REPAIR_COST, cost == 0 ? null : cost);
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return new MapDataContainer(persistentData);
    }

    /**
     * This class keeps Object's identity equals, so a clone compares unequal to its source, while
     * Paper's item meta compares by content.
     */
    @Override
    public StandInItemMeta clone() {
        return new StandInItemMeta(data, flags, persistentData);
    }
}
