/*
 * Shows a skinned look on a thrown trident while it flies and puts the real item back afterwards.
 * onLaunch asks WeaponManager whether the shooter's selection renders as VIRTUAL; if so, it wraps
 * the appearance with VirtualProjectileCodec, which embeds the original item, and records the
 * trident's UUID. The pickup handlers normalize whatever item is collected. restore unwraps tagged
 * tridents and forgets their UUID. The tracking set is a plain HashSet shared by all handlers
 * without synchronization.
 */
package gg.ixleza.cosmetic.weapon;

import gg.ixleza.cosmetic.api.model.PlayerCosmeticSnapshot;
import gg.ixleza.cosmetic.api.model.RenderMode;
import gg.ixleza.cosmetic.config.ContentSnapshot;
import gg.ixleza.cosmetic.profile.ProfileManager;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Trident;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.player.PlayerPickupArrowEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.inventory.ItemStack;

public final class TridentSkinManager implements Listener {
    private final Supplier<ContentSnapshot> content;
    private final ProfileManager profiles;
    private final WeaponManager weapons;
    private final VirtualProjectileCodec codec;
    /**
     * UUIDs of tridents wrapped by onLaunch in this session. onEntitiesLoad uses the set to tell
     * live skinned throws from tagged leftovers.
     */
    private final Set<UUID> activeVirtualTridents = new HashSet<>();

    public TridentSkinManager(
            Supplier<ContentSnapshot> content,
            ProfileManager profiles,
            WeaponManager weapons,
            VirtualProjectileCodec codec
    ) {
        this.content = content;
        this.profiles = profiles;
        this.weapons = weapons;
        this.codec = codec;
    }

    /**
     * Unwraps every tagged trident already present in loaded worlds, for example at startup.
     * Untagged tridents pass through restore unchanged.
     */
    public void recoverLoadedProjectiles() {
        for (var world : Bukkit.getWorlds()) {
            for (Trident trident : world.getEntitiesByClass(Trident.class)) {
                restore(trident);
            }
        }
    }

    public void shutdown() {
        // Iterates over a copy because restore removes from the set, and removing from the HashSet
        // during its own iteration would throw ConcurrentModificationException.
        for (UUID entityId : Set.copyOf(activeVirtualTridents)) {
            Entity entity = Bukkit.getEntity(entityId);
            if (entity instanceof Trident trident) {
                restore(trident);
            }
        }
        activeVirtualTridents.clear();
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onLaunch(ProjectileLaunchEvent event) {
        if (!(event.getEntity() instanceof Trident trident) || !(trident.getShooter() instanceof Player shooter)) {
            return;
        }
        if (weapons.currentActualCarrier(trident.getItem())) {
            return;
        }
        Optional<PlayerCosmeticSnapshot> profile = profiles.onlineSnapshot(shooter.getUniqueId());
        // With no online snapshot for the shooter, the trident keeps its normal item.
        if (profile.isEmpty()) {
            return;
        }
        ContentSnapshot snapshot = content.get();
        // The real item is captured before setItem replaces it, so the codec can embed it in the
        // visual.
        ItemStack originalCarrier = trident.getItem();
        Optional<WeaponManager.WeaponSelection> selection = weapons.selection(shooter, profile.get(), snapshot, originalCarrier);
        if (selection.isEmpty() || selection.get().mode() != RenderMode.VIRTUAL) {
            return;
        }
        ItemStack projectileAppearance = weapons.projectileAppearance(snapshot, selection.get());
        // The visual carries a serialized copy of originalCarrier, which lets restore and pickup
        // recover the real trident later.
        trident.setItem(codec.visual(projectileAppearance, originalCarrier));
        activeVirtualTridents.add(trident.getUniqueId());
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onArrowPickup(PlayerPickupArrowEvent event) {
        if (!(event.getArrow() instanceof Trident trident)) {
            return;
        }
        ItemStack current = trident.getItem();
        ItemStack pickup = weapons.normalizePickup(
                event.getPlayer(),
                profiles.onlineSnapshot(event.getPlayer().getUniqueId()),
                content.get(),
                current
        );
        // This is an identity check: only a different instance returned by normalizePickup counts
        // as a replacement.
        if (pickup != current) {
            trident.setItem(pickup);
            // The picked-up item entity gets its own clone, so it and the trident do not share one
            // stack instance.
            event.getItem().setItemStack(pickup.clone());
        }
        // The check uses the item from before normalization, because the trident's item may have
        // just been replaced.
        if (codec.tagged(current)) {
            activeVirtualTridents.remove(trident.getUniqueId());
        }
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onItemPickup(EntityPickupItemEvent event) {
        ItemStack current = event.getItem().getItemStack();
        // A non-player entity picking up the item gets the original restored, whatever any profile
        // says.
        ItemStack pickup = event.getEntity() instanceof Player player
                ? weapons.normalizePickup(player, profiles.onlineSnapshot(player.getUniqueId()), content.get(), current)
                : weapons.restoreOriginal(current);
        if (pickup != current) {
            event.getItem().setItemStack(pickup);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onEntitiesLoad(EntitiesLoadEvent event) {
        for (Entity entity : event.getEntities()) {
            // A tagged trident still in the set keeps its skin across a chunk reload. A tagged
            // trident that is not tracked in this session is unwrapped.
            if (entity instanceof Trident trident && codec.tagged(trident.getItem()) && !activeVirtualTridents.contains(trident.getUniqueId())) {
                restore(trident);
            }
        }
    }

    /**
     * The UUID is forgotten even when the item was not tagged, which keeps the set from growing
     * with stale entries.
     */
    private void restore(Trident trident) {
        if (codec.tagged(trident.getItem())) {
            trident.setItem(codec.original(trident.getItem()));
        }
        activeVirtualTridents.remove(trident.getUniqueId());
    }
}
