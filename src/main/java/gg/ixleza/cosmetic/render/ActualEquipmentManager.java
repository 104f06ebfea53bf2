/*
 * Moves real cosmetic items into a player's armour and off-hand slots and puts the player's own
 * items back. reconcile walks each physical cosmetic slot and asks the display policy for its
 * render mode. When the mode is ACTUAL and the catalog entry has an actual item, ensure wraps the
 * item now in the slot inside the built cosmetic through the codec. Otherwise restore puts the
 * original back. Originals are read from the wrapped item first, with escrow, a per-player,
 * per-slot in-memory copy, as the fallback; escrow entries are dropped on restore, restoreAll or
 * clearEscrow.
 */
package gg.ixleza.cosmetic.render;

import gg.ixleza.cosmetic.api.model.CosmeticSlot;
import gg.ixleza.cosmetic.api.model.PlayerCosmeticSnapshot;
import gg.ixleza.cosmetic.api.model.RenderMode;
import gg.ixleza.cosmetic.catalog.CosmeticDefinition;
import gg.ixleza.cosmetic.config.ContentSnapshot;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** Equips and restores physical cosmetic items for {@link RenderMode#ACTUAL}. */
public final class ActualEquipmentManager {
    private final ActualItemCodec codec;
    // Originals kept in memory as a fallback when the wrapped item's stored copy can't be read.
    private final Map<UUID, EnumMap<CosmeticSlot, ItemStack>> escrow = new HashMap<>();

    public ActualEquipmentManager(ActualItemCodec codec) { this.codec = codec; }

    /**
     * Can be called repeatedly: slots that already hold this player's wrapper for the same
     * cosmetic are left alone by ensure, and every other slot is restored.
     */
    public void reconcile(Player player, PlayerCosmeticSnapshot profile, ContentSnapshot content) {
        for (CosmeticSlot cosmeticSlot : CosmeticSlot.values()) {
            if (!EquipmentSlots.physicalCosmeticSlot(cosmeticSlot)) continue;
            RenderMode mode = content.displayPolicy().mode(content.settings().serverId(), player.getWorld().getName(), cosmeticSlot);
            String cosmeticId = profile.equippedCosmetics().get(cosmeticSlot);
            Optional<CosmeticDefinition> cosmetic = content.catalog().find(cosmeticId);
            // A missing catalog entry, a definition without an actual item, or any non-ACTUAL mode
            // all lead to restore, which does nothing for a slot with no wrapper and no escrow
            // entry.
            if (mode == RenderMode.ACTUAL && cosmetic.isPresent() && cosmetic.get().actualItem() != null) {
                ensure(player, cosmeticSlot, cosmetic.get(), content);
            } else {
                restore(player, cosmeticSlot);
            }
        }
    }

    public void restoreAll(Player player) {
        for (CosmeticSlot slot : CosmeticSlot.values()) if (EquipmentSlots.physicalCosmeticSlot(slot)) restore(player, slot);
        // Drops whatever escrow the per-slot restores left behind, so no stale originals outlive
        // the player's session state.
        escrow.remove(player.getUniqueId());
    }

    public void restore(Player player, CosmeticSlot cosmeticSlot) {
        EquipmentSlot bukkitSlot = EquipmentSlots.bukkit(cosmeticSlot); if (bukkitSlot == null) return;
        PlayerInventory inventory = player.getInventory(); ItemStack current = inventory.getItem(bukkitSlot);
        ItemStack original = null;
        // An original read from a tagged item is never null (an empty original comes back as AIR),
        // so the escrow copy below is used only when the slot no longer holds a wrapper. If the
        // stored bytes are corrupt and no escrow copy exists, the IllegalStateException
        // propagates.
        if (codec.tagged(current)) original = safeOriginal(current, player, cosmeticSlot);
        EnumMap<CosmeticSlot, ItemStack> stored = escrow.get(player.getUniqueId());
        // The escrow entry is removed in both branches, so one original can't be handed back
        // twice. The per-player map is dropped once it is empty.
        if (original == null && stored != null) {
            ItemStack storedOriginal = stored.remove(cosmeticSlot);
            if (storedOriginal != null) original = storedOriginal.clone();
        } else if (stored != null) stored.remove(cosmeticSlot);
        if (stored != null && stored.isEmpty()) escrow.remove(player.getUniqueId());
        if (original == null) return;
        // A wrapper or an empty slot is simply overwritten with the original. If the player has
        // since put another item there, that item stays, the original goes into the inventory, and
        // anything that doesn't fit is dropped at their feet. Example: their iron boots come back
        // into the inventory while they keep wearing leather boots. An AIR original is discarded
        // in that case.
        if (codec.tagged(current) || current == null || current.getType().isAir()) inventory.setItem(bukkitSlot, original);
        else if (!original.getType().isAir()) {
            Map<Integer, ItemStack> leftovers = inventory.addItem(original);
            leftovers.values().forEach(item -> player.getWorld().dropItemNaturally(player.getLocation(), item));
        }
    }

    public boolean tagged(ItemStack item) { return codec.tagged(item); }

    /**
     * Scans every cosmetic slot that has a Bukkit mapping for any item carrying the codec's tag.
     */
    public boolean hasActualEquipment(Player player) {
        for (CosmeticSlot slot : CosmeticSlot.values()) {
            EquipmentSlot bukkit = EquipmentSlots.bukkit(slot);
            if (bukkit != null && codec.tagged(player.getInventory().getItem(bukkit))) return true;
        }
        return false;
    }

    /**
     * Tagged items are swapped for their stored original, which can throw on corrupt data.
     * Untagged items are returned as they are.
     */
    public ItemStack unwrapLoose(ItemStack item) { return codec.tagged(item) ? codec.original(item) : item; }
    public void clearEscrow(UUID playerId) { escrow.remove(playerId); }

    private void ensure(Player player, CosmeticSlot cosmeticSlot, CosmeticDefinition cosmetic, ContentSnapshot content) {
        EquipmentSlot bukkitSlot = EquipmentSlots.bukkit(cosmeticSlot); PlayerInventory inventory = player.getInventory();
        ItemStack current = inventory.getItem(bukkitSlot);
        // Returns early when the slot already holds a matching wrapper, so reconcile does not
        // rebuild it or reset its token each time.
        if (codec.matches(current, player.getUniqueId(), cosmeticSlot, cosmetic.id())) return;
        // A wrapper for another cosmetic is unwrapped first, so a wrapper is never stored as
        // someone's original inside a new wrapper.
        if (codec.tagged(current)) { current = safeOriginal(current, player, cosmeticSlot); inventory.setItem(bukkitSlot, current); }
        // A null slot becomes AIR, so wrap records an empty original.
        ItemStack original = current == null ? ItemStack.of(Material.AIR) : current.clone();
        ItemStack actual = content.itemFactory().build(cosmetic.actualItem(), player)
                .orElseThrow(() -> new IllegalStateException("无法构建实际时装物品：" + cosmetic.id()));
        ItemStack wrapped = codec.wrap(actual, original, player.getUniqueId(), cosmeticSlot, cosmetic.id());
        // The escrow clone is stored before the wrapper goes into the slot, so a restore can fall
        // back on it if the embedded copy later can't be read.
        escrow.computeIfAbsent(player.getUniqueId(), ignored -> new EnumMap<>(CosmeticSlot.class)).put(cosmeticSlot, original.clone());
        inventory.setItem(bukkitSlot, wrapped);
    }

    /**
     * Only the IllegalStateException for unreadable stored data is caught. The escrow copy is
     * cloned so the map's instance is never placed in an inventory.
     */
    private ItemStack safeOriginal(ItemStack current, Player player, CosmeticSlot slot) {
        try { return codec.original(current); } catch (IllegalStateException exception) {
            EnumMap<CosmeticSlot, ItemStack> stored = escrow.get(player.getUniqueId());
            if (stored != null && stored.containsKey(slot)) return stored.get(slot).clone();
            throw exception;
        }
    }

}
