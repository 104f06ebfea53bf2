// Stand-in for the Paper API: a small working replacement written for IxlezaCosmetic, not the real library.
package org.bukkit.inventory;

import io.papermc.paper.datacomponent.DataComponentType;
import io.papermc.paper.datacomponent.DataComponentTypes;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * A stack of one material. Names, lore, models, damage, enchantments and the like are kept as data
 * components; item flags and persistent data beside them. Item meta is a copy written back by
 * setItemMeta, as on the real server.
 */
public class ItemStack implements Cloneable {
    private static final List<DataComponentType> TYPES = List.of(
            DataComponentTypes.ITEM_MODEL, DataComponentTypes.CUSTOM_MODEL_DATA, DataComponentTypes.TOOLTIP_STYLE,
            DataComponentTypes.DYED_COLOR, DataComponentTypes.CUSTOM_NAME, DataComponentTypes.ITEM_NAME,
            DataComponentTypes.LORE, DataComponentTypes.ENCHANTMENT_GLINT_OVERRIDE,
            DataComponentTypes.HIDE_ADDITIONAL_TOOLTIP, DataComponentTypes.HIDE_TOOLTIP, DataComponentTypes.DAMAGE,
            DataComponentTypes.REPAIR_COST, DataComponentTypes.UNBREAKABLE, DataComponentTypes.ENCHANTMENTS);

    private Material type;
    private int amount;
    LinkedHashMap<DataComponentType, Object> data = new LinkedHashMap<>();
    EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    LinkedHashMap<NamespacedKey, Object> persistentData = new LinkedHashMap<>();

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = Objects.requireNonNull(type, "type");
        this.amount = amount;
    }

    public static ItemStack of(Material type) {
        return new ItemStack(type);
    }

    public static ItemStack empty() {
        return new ItemStack(Material.AIR, 0);
    }

    public Material getType() {
        return type;
    }

    public void setType(Material type) {
        this.type = Objects.requireNonNull(type, "type");
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public boolean isEmpty() {
        return type.isAir() || amount <= 0;
    }

    public boolean hasItemMeta() {
        return !type.isAir() && (!data.isEmpty() || !flags.isEmpty() || !persistentData.isEmpty());
    }

    /** A copy of this stack's meta; null for air. */
    public ItemMeta getItemMeta() {
        // Every non-air material gets this one meta class, with no material-specific kinds such as
        // leather armour or skull meta, unlike Paper.
        return type.isAir() ? null : new StandInItemMeta(data, flags, persistentData);
    }

    public boolean setItemMeta(ItemMeta meta) {
        if (meta == null) {
            data.clear();
            flags.clear();
            persistentData.clear();
            return true;
        }
        StandInItemMeta source = (StandInItemMeta) meta;
        data = new LinkedHashMap<>();
        source.data.forEach((componentType, value) -> data.put(componentType, copyValue(value)));
        flags = EnumSet.copyOf(source.flags.isEmpty() ? EnumSet.noneOf(ItemFlag.class) : source.flags);
        persistentData = StandInItemMeta.copyPersistentData(source.persistentData);
        return true;
    }

    public boolean hasData(DataComponentType type) {
        return data.containsKey(type);
    }

    public void unsetData(DataComponentType type) {
        data.remove(type);
    }

    /** Copies the source's components that pass the filter; the others stay as they are. */
    public void copyDataFrom(ItemStack source, Predicate<DataComponentType> filter) {
        source.data.forEach((componentType, value) -> {
            if (filter.test(componentType)) {
                data.put(componentType, copyValue(value));
            }
        });
    }

    @SuppressWarnings("unchecked")
    public Map<Enchantment, Integer> getEnchantments() {
        Object value = data.get(DataComponentTypes.ENCHANTMENTS);
        return value == null ? Map.of() : Map.copyOf((Map<Enchantment, Integer>) value);
    }

    @SuppressWarnings("unchecked")
    public void addUnsafeEnchantment(Enchantment enchantment, int level) {
        ((Map<Enchantment, Integer>) data.computeIfAbsent(DataComponentTypes.ENCHANTMENTS,
                ignored -> new LinkedHashMap<Enchantment, Integer>())).put(enchantment, level);
    }

    @SuppressWarnings("unchecked")
    public int removeEnchantment(Enchantment enchantment) {
        Map<Enchantment, Integer> enchantments = (Map<Enchantment, Integer>) data.get(DataComponentTypes.ENCHANTMENTS);
        Integer level = enchantments == null ? null : enchantments.remove(enchantment);
        if (enchantments != null && enchantments.isEmpty()) {
            data.remove(DataComponentTypes.ENCHANTMENTS);
        }
        return level == null ? 0 : level;
    }

    /** True when both stacks are equal but for their amounts. */
    public boolean isSimilar(ItemStack other) {
        return other != null && type == other.type && data.equals(other.data) && flags.equals(other.flags)
                && StandInItemMeta.samePersistentData(persistentData, other.persistentData);
    }

    /**
     * The bytes are a Java-serialized map of type, amount, components, flags and persistent data,
     * unlike Paper's NBT-based format, so neither can read bytes written by the other.
     */
    public byte[] serializeAsBytes() {
        if (isEmpty()) {
            throw new IllegalArgumentException("Cannot serialize empty ItemStack");
        }
        HashMap<String, Object> encoded = new HashMap<>();
        encoded.put("type", type.name());
        encoded.put("amount", amount);
        HashMap<String, Object> components = new HashMap<>();
        data.forEach((componentType, value) -> components.put(componentType.getKey().getKey(), encode(value)));
        encoded.put("components", components);
        ArrayList<String> flagNames = new ArrayList<>();
        flags.forEach(flag -> flagNames.add(flag.name()));
        encoded.put("flags", flagNames);
        HashMap<String, Object> persistent = new HashMap<>();
        persistentData.forEach((key, value) -> persistent.put(key.asString(), value));
        encoded.put("persistent", persistent);
        try (ByteArrayOutputStream bytes = new ByteArrayOutputStream();
             ObjectOutputStream output = new ObjectOutputStream(bytes)) {
            output.writeObject(encoded);
            output.flush();
            return bytes.toByteArray();
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
    }

    @SuppressWarnings("unchecked")
    public static ItemStack deserializeBytes(byte[] bytes) {
        Map<String, Object> encoded;
        try (ObjectInputStream input = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            input.setObjectInputFilter(ObjectInputFilter.Config.createFilter(
                    "java.lang.*;java.util.*;" + Encoded.class.getName() + ";[B;!*"));
            encoded = (Map<String, Object>) input.readObject();
        } catch (IOException | ClassNotFoundException | ClassCastException exception) {
            throw new IllegalArgumentException("Invalid item data", exception);
        }
        ItemStack stack = new ItemStack(Material.valueOf((String) encoded.get("type")), (Integer) encoded.get("amount"));
        Map<String, Object> components = (Map<String, Object>) encoded.get("components");
        // Only components listed in TYPES are restored and any other stored component is dropped,
        // whereas Paper restores every component.
        for (DataComponentType componentType : TYPES) {
            String name = componentType.getKey().getKey();
            if (components.containsKey(name)) {
                stack.data.put(componentType, decode(components.get(name)));
            }
        }
        ((List<String>) encoded.get("flags")).forEach(flag -> stack.flags.add(ItemFlag.valueOf(flag)));
        ((Map<String, Object>) encoded.get("persistent")).forEach(
                (key, value) -> stack.persistentData.put(NamespacedKey.fromString(key), value));
        return stack;
    }

    private static Object encode(Object value) {
        if (value instanceof Component component) {
            return new Encoded("component", MiniMessage.miniMessage().serialize(component));
        }
        if (value instanceof NamespacedKey key) {
            return new Encoded("key", key.asString());
        }
        if (value instanceof List<?> list) {
            ArrayList<Object> encoded = new ArrayList<>();
            list.forEach(element -> encoded.add(encode(element)));
            return encoded;
        }
        if (value instanceof Map<?, ?> enchantments) {
            HashMap<String, Integer> encoded = new HashMap<>();
            enchantments.forEach((enchantment, level) ->
                    encoded.put(((Enchantment) enchantment).getKey().asString(), (Integer) level));
            return new Encoded("enchantments", encoded);
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    private static Object decode(Object value) {
        if (value instanceof List<?> list) {
            ArrayList<Object> decoded = new ArrayList<>();
            list.forEach(element -> decoded.add(decode(element)));
            return decoded;
        }
        if (!(value instanceof Encoded encoded)) {
            return value;
        }
        return switch (encoded.kind()) {
            case "component" -> MiniMessage.miniMessage().deserialize((String) encoded.value());
            case "key" -> NamespacedKey.fromString((String) encoded.value());
            default -> {
                LinkedHashMap<Enchantment, Integer> enchantments = new LinkedHashMap<>();
                ((Map<String, Integer>) encoded.value()).forEach((key, level) ->
                        enchantments.put(Enchantment.getByKey(NamespacedKey.fromString(key)), level));
                yield enchantments;
            }
        };
    }

    static Object copyValue(Object value) {
        if (value instanceof List<?> list) {
            return new ArrayList<>(list);
        }
        if (value instanceof Map<?, ?> map) {
            return new LinkedHashMap<>(map);
        }
        return value;
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.data = new LinkedHashMap<>();
            data.forEach((componentType, value) -> copy.data.put(componentType, copyValue(value)));
            copy.flags = EnumSet.copyOf(flags.isEmpty() ? EnumSet.noneOf(ItemFlag.class) : flags);
            copy.persistentData = StandInItemMeta.copyPersistentData(persistentData);
            return copy;
        } catch (CloneNotSupportedException exception) {
            throw new AssertionError(exception);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemStack that && amount == that.amount && isSimilar(that);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, data, flags);
    }

    /** For example "IRON_SWORD x1 {custom_name=Frost, item_model=ixleza:frost}". */
    @Override
    public String toString() {
        // The text differs from Bukkit's, which is wrapped as ItemStack{...}; here only
        // persistent-data key names are shown, not their values.
        StringBuilder text = new StringBuilder(type.name()).append(" x").append(amount);
        if (!data.isEmpty() || !persistentData.isEmpty()) {
            List<String> parts = new ArrayList<>();
            data.forEach((componentType, value) -> parts.add(componentType + "=" + plain(value)));
            if (!persistentData.isEmpty()) {
                parts.add("tags=" + persistentData.keySet().stream().map(NamespacedKey::getKey).toList());
            }
            text.append(' ').append(parts.toString().replace('[', '{').replace(']', '}'));
        }
        return text.toString();
    }

    private static String plain(Object value) {
        if (value instanceof Component component) {
            return PlainTextComponentSerializer.plainText().serialize(component);
        }
        if (value instanceof List<?> list) {
            return Arrays.toString(list.stream().map(ItemStack::plain).toArray());
        }
        return String.valueOf(value);
    }

    private record Encoded(String kind, Object value) implements Serializable {
    }
}
