/*
 * Packs a player's original item into the persistent data of a one-item copy of a cosmetic item
 * and reads it back. wrap writes a flag byte, the owner UUID, the lower-cased slot name, the
 * cosmetic id, a random token, and either the serialized original or an empty-original flag.
 * tagged checks for the flag. owner, slot and cosmeticId read the strings back, and matches
 * combines all three. original reverses wrap. The class holds no state besides the key set.
 */
package gg.ixleza.cosmetic.render;

import gg.ixleza.cosmetic.api.model.CosmeticSlot;
import gg.ixleza.cosmetic.util.PluginKeys;

import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/** Stores the player's original item inside the wrapped cosmetic item stack. */
public final class ActualItemCodec {
    private final PluginKeys keys;

    public ActualItemCodec(PluginKeys keys) { this.keys = keys; }

    public ItemStack wrap(ItemStack cosmeticItem, ItemStack originalItem, UUID owner, CosmeticSlot slot, String cosmeticId) {
        // The wrapper is always a single item, whatever amount the cosmetic item was built with.
        ItemStack result = cosmeticItem.clone(); result.setAmount(1);
        ItemMeta meta = result.getItemMeta(); PersistentDataContainer pdc = meta.getPersistentDataContainer();
        pdc.set(keys.actualEquipment(), PersistentDataType.BYTE, (byte) 1);
        pdc.set(keys.actualOwner(), PersistentDataType.STRING, owner.toString());
        pdc.set(keys.actualSlot(), PersistentDataType.STRING, slot.name().toLowerCase(Locale.ROOT));
        pdc.set(keys.actualCosmetic(), PersistentDataType.STRING, cosmeticId);
        // A fresh random token on every wrap gives each wrapped stack its own data value.
        pdc.set(keys.actualToken(), PersistentDataType.STRING, UUID.randomUUID().toString());
        // Exactly one of the two original keys is left set. The other is removed in case the
        // cosmetic item already carried it.
        if (empty(originalItem)) {
            pdc.set(keys.actualOriginalEmpty(), PersistentDataType.BYTE, (byte) 1);
            pdc.remove(keys.actualOriginalItem());
        } else {
            pdc.set(keys.actualOriginalItem(), PersistentDataType.BYTE_ARRAY, originalItem.serializeAsBytes());
            pdc.remove(keys.actualOriginalEmpty());
        }
        result.setItemMeta(meta); return result;
    }

    public boolean tagged(ItemStack item) {
        // Null and air items are never tagged. The flag must be present with the BYTE type.
        return !empty(item) && item.hasItemMeta()
                && item.getItemMeta().getPersistentDataContainer().has(keys.actualEquipment(), PersistentDataType.BYTE);
    }

    public Optional<UUID> owner(ItemStack item) {
        // A stored value that isn't a valid UUID yields empty instead of throwing.
        return string(item, keys.actualOwner()).flatMap(value -> { try { return Optional.of(UUID.fromString(value)); } catch (IllegalArgumentException ignored) { return Optional.empty(); } });
    }

    public Optional<CosmeticSlot> slot(ItemStack item) {
        // Slots are stored lower-case by wrap and upper-cased back here, for example "off_hand" to
        // OFF_HAND. Unknown names yield empty.
        return string(item, keys.actualSlot()).flatMap(value -> { try { return Optional.of(CosmeticSlot.valueOf(value.toUpperCase(Locale.ROOT))); } catch (IllegalArgumentException ignored) { return Optional.empty(); } });
    }

    public Optional<String> cosmeticId(ItemStack item) { return string(item, keys.actualCosmetic()); }

    public ItemStack original(ItemStack item) {
        // Untagged items pass through as a clone, and null becomes AIR.
        if (!tagged(item)) return item == null ? ItemStack.of(Material.AIR) : item.clone();
        PersistentDataContainer pdc = item.getItemMeta().getPersistentDataContainer();
        if (pdc.has(keys.actualOriginalEmpty(), PersistentDataType.BYTE)) return ItemStack.of(Material.AIR);
        byte[] data = pdc.get(keys.actualOriginalItem(), PersistentDataType.BYTE_ARRAY);
        // Missing or zero-length data is treated as an empty original.
        if (data == null || data.length == 0) return ItemStack.of(Material.AIR);
        try { return ItemStack.deserializeBytes(data); }
        catch (IllegalArgumentException exception) { throw new IllegalStateException("实际时装中保存的原物品数据已损坏", exception); }
    }

    public boolean matches(ItemStack item, UUID owner, CosmeticSlot slot, String cosmeticId) {
        // All four must hold. A missing or malformed owner, slot or id field makes the item not
        // match.
        return tagged(item)
                && owner(item).filter(owner::equals).isPresent()
                && slot(item).filter(slot::equals).isPresent()
                && cosmeticId(item).filter(cosmeticId::equals).isPresent();
    }

    private Optional<String> string(ItemStack item, NamespacedKey key) {
        // Untagged items yield empty, so values on items that were not wrapped are ignored.
        if (!tagged(item)) return Optional.empty();
        return Optional.ofNullable(item.getItemMeta().getPersistentDataContainer().get(key, PersistentDataType.STRING));
    }

    private boolean empty(ItemStack item) { return item == null || item.getType().isAir(); }
}
