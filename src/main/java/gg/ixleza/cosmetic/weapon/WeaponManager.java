/*
 * Keeps a player's weapon items in step with their selected weapon skins each time equipment
 * overrides are gathered. contribute first rewrites tagged items in inventory storage and the off
 * hand, then handles each hand. In ACTUAL mode the real item is swapped for a server-side carrier
 * built from the skin's visual item. In other modes an active carrier is made dormant, and in
 * VIRTUAL mode the skin's appearance goes into the overrides map instead. Codec tags carry the
 * original item, skin id and weapon type so the item can be restored, and projectile tags are
 * always unwrapped before weapon tags.
 */
package gg.ixleza.cosmetic.weapon;

import gg.ixleza.cosmetic.api.model.PlayerCosmeticSnapshot;
import gg.ixleza.cosmetic.api.model.RenderMode;
import gg.ixleza.cosmetic.api.model.WeaponType;
import gg.ixleza.cosmetic.catalog.CosmeticDefinition;
import gg.ixleza.cosmetic.config.ContentSnapshot;
import gg.ixleza.cosmetic.render.ActualEquipmentManager;
import gg.ixleza.cosmetic.render.EquipmentOverrideContributor;

import java.util.Map;
import java.util.Optional;

import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public final class WeaponManager implements EquipmentOverrideContributor {
    private final WeaponItemCodec codec;
    private final WeaponAppearanceApplier appearances;
    private final WeaponResolver resolver;
    private final ActualEquipmentManager actualEquipment;
    private final VirtualProjectileCodec projectiles;

    public WeaponManager(
            WeaponItemCodec codec,
            WeaponAppearanceApplier appearances,
            WeaponResolver resolver,
            ActualEquipmentManager actualEquipment,
            VirtualProjectileCodec projectiles
    ) {
        this.codec = codec;
        this.appearances = appearances;
        this.resolver = resolver;
        this.actualEquipment = actualEquipment;
        this.projectiles = projectiles;
    }

    @Override
    public void contribute(Player player, PlayerCosmeticSnapshot profile, ContentSnapshot content, Map<EquipmentSlot, ItemStack> overrides) {
        // Reconciling first means processHand reads items that already match the current selection
        // and mode, with stale carriers already turned back into originals.
        reconcileStoredWeapons(player, profile, content);
        processHand(player, profile, content, EquipmentSlot.HAND, overrides);
        processHand(player, profile, content, EquipmentSlot.OFF_HAND, overrides);
    }

    public Optional<WeaponSelection> selection(Player player, PlayerCosmeticSnapshot profile, ContentSnapshot content, ItemStack item) {
        // Empty stacks and items tagged by ActualEquipmentManager never get a weapon skin.
        if (item == null || item.getType().isAir() || actualEquipment.tagged(item)) {
            return Optional.empty();
        }
        // Resolution runs on the untagged item, so a carrier is matched through the item it
        // stores.
        ItemStack original = codec.tagged(item) ? codec.original(item) : item.clone();
        // Empty when no selected skin fits the item or when the item factory cannot build the
        // visual item for this player; the mode comes from the display policy for this server,
        // world and weapon type.
        return resolver.selected(profile, content.catalog(), original).flatMap(resolved ->
                content.itemFactory().build(resolved.definition().visualItem(), player).map(template -> new WeaponSelection(
                resolved.weaponType(),
                resolved.definition(),
                original,
                appearances.apply(original, template, resolved.definition()),
                content.displayPolicy().weaponMode(content.settings().serverId(), player.getWorld().getName(), resolved.weaponType())
        )));
    }

    public ItemStack projectileAppearance(ContentSnapshot content, WeaponSelection selection) {
        return content.itemFactory().prepareServerCarrier(selection.definition().visualItem(), selection.appearance());
    }

    /**
     * Packs the carrier together with the original item, skin id and weapon type so
     * restoreOriginal and normalization can later undo it.
     */
    ItemStack activateActual(ContentSnapshot content, WeaponSelection selection) {
        ItemStack carrier = projectileAppearance(content, selection);
        return codec.active(carrier, selection.original(), selection.definition().id(), selection.weaponType());
    }

    /**
     * A picked-up item becomes its original unless a loaded profile both selects and owns the
     * stored skin and the mode is ACTUAL. For example, a carrier with skin S for type T, from a
     * profile that selects S but does not own it, returns codec.original.
     */
    ItemStack normalizePickup(Player player, Optional<PlayerCosmeticSnapshot> profile, ContentSnapshot content, ItemStack item) {
        ItemStack candidate = projectiles.tagged(item) ? projectiles.original(item) : item;
        if (!codec.tagged(candidate)) {
            return candidate;
        }
        Optional<WeaponType> weaponType = codec.weaponType(candidate);
        Optional<String> skinId = codec.skinId(candidate);
        // A weapon tag that lacks its type or skin id cannot be checked, so the original is
        // returned.
        if (weaponType.isEmpty() || skinId.isEmpty()) {
            return codec.original(candidate);
        }
        RenderMode mode = content.displayPolicy().weaponMode(content.settings().serverId(), player.getWorld().getName(), weaponType.get());
        // A carrier already in the current format is kept while no profile is loaded.
        if (mode == RenderMode.ACTUAL && codec.currentCarrier(candidate) && profile.isEmpty()) {
            return candidate;
        }
        // Reached without a profile only when the item is not a current ACTUAL carrier, so it is
        // restored.
        if (profile.isEmpty()) {
            return codec.original(candidate);
        }
        PlayerCosmeticSnapshot snapshot = profile.get();
        String selectedSkin = snapshot.selectedWeaponSkins().get(weaponType.get());
        if (!skinId.get().equals(selectedSkin) || !snapshot.ownedCosmetics().contains(skinId.get())) {
            return codec.original(candidate);
        }
        return mode == RenderMode.ACTUAL ? candidate : codec.original(candidate);
    }

    /**
     * Unwraps both layers, projectile first, in the same order normalizePickup uses.
     */
    public ItemStack restoreOriginal(ItemStack item) {
        ItemStack candidate = projectiles.tagged(item) ? projectiles.original(item) : item;
        return codec.tagged(candidate) ? codec.original(candidate) : candidate;
    }

    public boolean weaponTagged(ItemStack item) {
        return codec.tagged(item);
    }

    public boolean currentActualCarrier(ItemStack item) {
        return codec.currentCarrier(item);
    }

    private void processHand(
            Player player,
            PlayerCosmeticSnapshot profile,
            ContentSnapshot content,
            EquipmentSlot hand,
            Map<EquipmentSlot, ItemStack> overrides
    ) {
        ItemStack current = handItem(player, hand);
        if (current == null || current.getType().isAir() || actualEquipment.tagged(current)) {
            return;
        }
        // A current carrier is left alone here; if its skin is no longer selected,
        // reconcileStoredWeapons has already restored it.
        if (codec.currentCarrier(current)) {
            return;
        }
        Optional<WeaponSelection> selected = selection(player, profile, content, current);
        WeaponType storedType = codec.weaponType(current).orElse(null);
        // With no resolved skin the type stored on the tag is used, so a tagged item can still be
        // made dormant when the mode is not ACTUAL.
        WeaponType effectiveType = selected.map(WeaponSelection::weaponType).orElse(storedType);
        if (effectiveType == null) {
            return;
        }
        RenderMode mode = content.displayPolicy().weaponMode(content.settings().serverId(), player.getWorld().getName(), effectiveType);
        if (mode == RenderMode.ACTUAL) {
            if (selected.isPresent()) {
                WeaponSelection value = selected.get();
                // The carrier is rebuilt only when the held item does not already match this skin
                // and type, which avoids writing the hand on every call.
                if (!codec.matches(current, value.definition().id(), value.weaponType(), true)) {
                    ItemStack activated = activateActual(content, value);
                    setHandItem(player, hand, activated);
                }
            }
            return;
        }
        // Outside ACTUAL mode an active carrier is made dormant before any override is added;
        // modes other than VIRTUAL get no override at all.
        if (codec.tagged(current) && codec.active(current)) {
            setHandItem(player, hand, codec.dormant(current));
        }
        if (mode == RenderMode.VIRTUAL && selected.isPresent()) {
            overrides.put(hand, selected.get().appearance());
        }
    }

    private void reconcileStoredWeapons(Player player, PlayerCosmeticSnapshot profile, ContentSnapshot content) {
        PlayerInventory inventory = player.getInventory();
        for (int slot = 0; slot < inventory.getStorageContents().length; slot++) {
            ItemStack current = inventory.getItem(slot);
            ItemStack normalized = normalizeTagged(player, profile, current, content);
            // Identity is compared, not equals: normalizeTagged returns the same instance when
            // nothing changes, so unchanged slots are not written.
            if (normalized != current) {
                inventory.setItem(slot, normalized);
            }
        }
        ItemStack offHand = inventory.getItemInOffHand();
        ItemStack normalizedOffHand = normalizeTagged(player, profile, offHand, content);
        if (normalizedOffHand != offHand) {
            inventory.setItemInOffHand(normalizedOffHand);
        }
    }

    /**
     * Falls back to the original for a weapon tag with no type or skin id, or one naming a skin
     * the catalog does not have.
     */
    private ItemStack normalizeTagged(Player player, PlayerCosmeticSnapshot profile, ItemStack item, ContentSnapshot content) {
        if (item == null) {
            return null;
        }
        // A projectile-tagged item is unwrapped and returned without checking the result for a
        // weapon tag.
        if (projectiles.tagged(item)) {
            return projectiles.original(item);
        }
        if (!codec.tagged(item)) {
            return item;
        }
        Optional<WeaponType> type = codec.weaponType(item);
        if (type.isEmpty()) {
            return codec.original(item);
        }
        Optional<String> storedSkin = codec.skinId(item);
        if (storedSkin.isEmpty()) {
            return codec.original(item);
        }
        Optional<CosmeticDefinition> storedDefinition = storedSkin.flatMap(content.catalog()::find);
        if (storedDefinition.isEmpty()) {
            return codec.original(item);
        }
        RenderMode mode = content.displayPolicy().weaponMode(content.settings().serverId(), player.getWorld().getName(), type.get());
        // Unlike normalizePickup, ownership is not checked here; only the selection has to match.
        // The check comes first, so a carrier of a skin that is no longer selected is given back.
        String selectedSkin = profile.selectedWeaponSkins().get(type.get());
        if (!storedSkin.get().equals(selectedSkin)) {
            return codec.original(item);
        }
        if (mode == RenderMode.ACTUAL && codec.currentCarrier(item)) {
            return item;
        }
        if (mode != RenderMode.ACTUAL) {
            // Outside ACTUAL mode the tag is kept but made dormant, so the same skin can be
            // reactivated if the mode returns to ACTUAL.
            return codec.active(item) ? codec.dormant(item) : item;
        }
        ItemStack original = codec.original(item);
        Optional<ItemStack> template = content.itemFactory().build(storedDefinition.get().visualItem(), player);
        // If the visual item cannot be built, the existing tagged item is kept rather than
        // restored.
        if (template.isEmpty()) {
            return item;
        }
        ItemStack appearance = appearances.apply(original, template.get(), storedDefinition.get());
        ItemStack carrier = content.itemFactory().prepareServerCarrier(storedDefinition.get().visualItem(), appearance);
        // reactivate rewrites the existing tagged item around the fresh carrier, whereas
        // activateActual tags the original from scratch.
        return codec.reactivate(item, carrier);
    }

    private ItemStack handItem(Player player, EquipmentSlot hand) {
        return hand == EquipmentSlot.HAND ? player.getInventory().getItemInMainHand() : player.getInventory().getItemInOffHand();
    }

    private void setHandItem(Player player, EquipmentSlot hand, ItemStack item) {
        if (hand == EquipmentSlot.HAND) {
            player.getInventory().setItemInMainHand(item);
        } else {
            player.getInventory().setItemInOffHand(item);
        }
    }

    /**
     * Both stacks are cloned on construction, so later changes to the items a caller passed in do
     * not reach the selection.
     */
    public record WeaponSelection(WeaponType weaponType, CosmeticDefinition definition, ItemStack original, ItemStack appearance, RenderMode mode) {
        public WeaponSelection {
            original = original.clone();
            appearance = appearance.clone();
        }
    }
}
