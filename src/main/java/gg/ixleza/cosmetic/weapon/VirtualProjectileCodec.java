/*
 * Wraps an appearance item as a single-item virtual projectile that carries the real item as
 * serialized bytes, and unwraps it again. tagged looks only for the marker byte, while original
 * also needs the byte payload and throws when the payload is missing or empty.
 */
package gg.ixleza.cosmetic.weapon;

import gg.ixleza.cosmetic.util.PluginKeys;

import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

public final class VirtualProjectileCodec {
    private final PluginKeys keys;

    public VirtualProjectileCodec(PluginKeys keys) {
        this.keys = keys;
    }

    public ItemStack visual(ItemStack appearance, ItemStack original) {
        ItemStack result = appearance.clone();
        // A thrown projectile stands for one item, so the amount is forced to 1 whatever the
        // template had.
        result.setAmount(1);
        var meta = result.getItemMeta();
        var data = meta.getPersistentDataContainer();
        data.set(keys.virtualProjectile(), PersistentDataType.BYTE, (byte) 1);
        // The whole original stack is stored, including its amount and meta, and original hands it
        // back as it was when wrapped.
        data.set(keys.virtualProjectileOriginal(), PersistentDataType.BYTE_ARRAY, original.serializeAsBytes());
        result.setItemMeta(meta);
        return result;
    }

    /**
     * Null, air, or an item without meta counts as untagged, so callers can pass whatever a
     * trident currently holds.
     */
    public boolean tagged(ItemStack item) {
        return item != null
                && !item.getType().isAir()
                && item.hasItemMeta()
                && item.getItemMeta().getPersistentDataContainer().has(keys.virtualProjectile(), PersistentDataType.BYTE);
    }

    public ItemStack original(ItemStack item) {
        if (!tagged(item)) {
            // An untagged item comes back as a clone, so callers always receive a separate stack.
            return item.clone();
        }
        byte[] bytes = item.getItemMeta().getPersistentDataContainer()
                .get(keys.virtualProjectileOriginal(), PersistentDataType.BYTE_ARRAY);
        // A marker without a payload throws instead of returning the visual, which would otherwise
        // leave the player with the cosmetic copy.
        if (bytes == null || bytes.length == 0) {
            throw new IllegalStateException("虚拟投射物缺少原物品数据");
        }
        return ItemStack.deserializeBytes(bytes);
    }
}
