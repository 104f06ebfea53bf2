/*
 * Stores weapon-skin state in an item's persistent data: the skin id, the weapon type in
 * lowercase, the pristine original item as bytes, an active flag, and a carrier version on active
 * items. An active item shows the appearance. A dormant item is the restored original, still
 * tagged, so reactivate can put an appearance back on it. original() rebuilds the real item from
 * the bytes and copies over the visible item's amount, damage, repair cost, unbreakable flag and
 * enchantments, so wear gained while skinned is kept.
 */
package gg.ixleza.cosmetic.weapon;

import gg.ixleza.cosmetic.api.model.WeaponType;
import gg.ixleza.cosmetic.util.PluginKeys;

import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.Repairable;
import org.bukkit.persistence.PersistentDataType;

public final class WeaponItemCodec {
    /**
     * Stamped only on active items. matches with expectedActive true rejects any other value,
     * including a missing one, so active items without this byte fail it.
     */
    private static final byte CURRENT_CARRIER_VERSION = 1;

    private final PluginKeys keys;

    public WeaponItemCodec(PluginKeys keys) {
        this.keys = keys;
    }

    public boolean tagged(ItemStack item) {
        if (empty(item) || !item.hasItemMeta()) {
            return false;
        }
        var data = item.getItemMeta().getPersistentDataContainer();
        // All three core keys are required. The active flag and version are optional, so an item
        // without them is still tagged but counts as dormant.
        return data.has(keys.weaponSkin(), PersistentDataType.STRING)
                && data.has(keys.weaponType(), PersistentDataType.STRING)
                && data.has(keys.weaponOriginalItem(), PersistentDataType.BYTE_ARRAY);
    }

    public boolean active(ItemStack item) {
        if (!tagged(item)) {
            return false;
        }
        Byte active = item.getItemMeta().getPersistentDataContainer()
                .get(keys.weaponActive(), PersistentDataType.BYTE);
        // A missing flag or any value other than 1 counts as dormant.
        return active != null && active == 1;
    }

    public boolean currentCarrier(ItemStack item) {
        if (!active(item)) {
            return false;
        }
        Byte version = item.getItemMeta().getPersistentDataContainer()
                .get(keys.weaponCarrierVersion(), PersistentDataType.BYTE);
        return version != null && version == CURRENT_CARRIER_VERSION;
    }

    public Optional<String> skinId(ItemStack item) {
        if (!tagged(item)) {
            return Optional.empty();
        }
        return Optional.ofNullable(item.getItemMeta().getPersistentDataContainer()
                .get(keys.weaponSkin(), PersistentDataType.STRING));
    }

    public Optional<WeaponType> weaponType(ItemStack item) {
        if (!tagged(item)) {
            return Optional.empty();
        }
        String raw = item.getItemMeta().getPersistentDataContainer()
                .get(keys.weaponType(), PersistentDataType.STRING);
        if (raw == null) {
            return Optional.empty();
        }
        try {
            // The stored name is lowercase and is uppercased for valueOf, so "trident" becomes
            // TRIDENT. An unknown name gives empty instead of throwing.
            return Optional.of(WeaponType.valueOf(raw.toUpperCase(Locale.ROOT)));
        } catch (IllegalArgumentException exception) {
            return Optional.empty();
        }
    }

    public ItemStack original(ItemStack item) {
        if (!tagged(item)) {
            return item.clone();
        }
        byte[] bytes = item.getItemMeta().getPersistentDataContainer()
                .get(keys.weaponOriginalItem(), PersistentDataType.BYTE_ARRAY);
        // tagged proves the key exists, but an empty array still cannot be deserialized, so it is
        // rejected here.
        if (bytes == null || bytes.length == 0) {
            throw new IllegalStateException("武器皮肤缺少原物品数据");
        }
        try {
            // A deserialize failure is rethrown as IllegalStateException with the cause kept, so
            // callers see the same exception type as for missing data.
            return preserveRuntimeState(item, ItemStack.deserializeBytes(bytes));
        } catch (IllegalArgumentException exception) {
            throw new IllegalStateException("武器皮肤中的原物品数据已损坏", exception);
        }
    }

    /**
     * Values from the visible stack always win over the stored ones. Damage and repair cost are
     * copied only when both metas support them.
     */
    ItemStack preserveRuntimeState(ItemStack visible, ItemStack original) {
        original.setAmount(visible.getAmount());
        ItemMeta visibleMeta = visible.getItemMeta();
        ItemMeta originalMeta = original.getItemMeta();
        if (visibleMeta instanceof Damageable visibleDamage && originalMeta instanceof Damageable originalDamage) {
            originalDamage.setDamage(visibleDamage.getDamage());
        }
        if (visibleMeta instanceof Repairable visibleRepair && originalMeta instanceof Repairable originalRepair) {
            originalRepair.setRepairCost(visibleRepair.getRepairCost());
        }
        originalMeta.setUnbreakable(visibleMeta.isUnbreakable());
        original.setItemMeta(originalMeta);

        Set<Enchantment> originalEnchantments =
                Set.copyOf(original.getEnchantments().keySet());
        originalEnchantments.forEach(original::removeEnchantment);
        for (var enchantment : visible.getEnchantments().entrySet()) {
            original.addUnsafeEnchantment(enchantment.getKey(), enchantment.getValue());
        }
        return original;
    }

    public ItemStack active(
            ItemStack appearance,
            ItemStack pristineOriginal,
            String skinId,
            WeaponType weaponType
    ) {
        return tag(appearance, pristineOriginal, skinId, weaponType, true);
    }

    /**
     * Untagged or already dormant items come back as a clone. Otherwise the rebuilt original is
     * both the shown item and the stored payload. A stored weapon type that is not a known name
     * makes orElseThrow throw NoSuchElementException.
     */
    public ItemStack dormant(ItemStack item) {
        if (!tagged(item) || !active(item)) {
            return item.clone();
        }
        ItemStack original = original(item);
        return tag(
                original,
                original,
                skinId(item).orElseThrow(),
                weaponType(item).orElseThrow(),
                false
        );
    }

    /**
     * Only tagged is checked, so an active item can be given a new appearance too. The stored
     * original is rebuilt through original(), so the current wear carries into the new payload.
     */
    public ItemStack reactivate(ItemStack dormant, ItemStack appearance) {
        if (!tagged(dormant)) {
            throw new IllegalArgumentException("只能重新激活带武器皮肤标记的物品");
        }
        ItemStack original = original(dormant);
        return tag(
                appearance,
                original,
                skinId(dormant).orElseThrow(),
                weaponType(dormant).orElseThrow(),
                true
        );
    }

    /**
     * When expectedActive is true the item must also have the current carrier version. When it is
     * false the version is ignored.
     */
    public boolean matches(ItemStack item, String skinId, WeaponType weaponType, boolean expectedActive) {
        return tagged(item)
                && active(item) == expectedActive
                && (!expectedActive || currentCarrier(item))
                && skinId(item).filter(skinId::equals).isPresent()
                && weaponType(item).filter(weaponType::equals).isPresent();
    }

    private ItemStack tag(
            ItemStack visible,
            ItemStack pristineOriginal,
            String skinId,
            WeaponType weaponType,
            boolean active
    ) {
        ItemStack tagged = visible.clone();
        var meta = tagged.getItemMeta();
        var data = meta.getPersistentDataContainer();
        data.set(keys.weaponSkin(), PersistentDataType.STRING, skinId);
        data.set(keys.weaponType(), PersistentDataType.STRING, weaponType.name().toLowerCase(Locale.ROOT));
        // The payload is serialized again on every tag. Through dormant and reactivate it is the
        // output of original(), so it holds the latest amount, damage and enchantments.
        data.set(keys.weaponOriginalItem(), PersistentDataType.BYTE_ARRAY, pristineOriginal.serializeAsBytes());
        data.set(keys.weaponActive(), PersistentDataType.BYTE, active ? (byte) 1 : (byte) 0);
        if (active) {
            data.set(keys.weaponCarrierVersion(), PersistentDataType.BYTE, CURRENT_CARRIER_VERSION);
        } else {
            // Dormant items lose the version byte, so currentCarrier is false for them even if
            // they were tagged before.
            data.remove(keys.weaponCarrierVersion());
        }
        tagged.setItemMeta(meta);
        return tagged;
    }

    private boolean empty(ItemStack item) {
        return item == null || item.getType().isAir();
    }
}
