/*
 * Runs asynchronous changes to a player's cosmetic profile: granting (permanent or timed),
 * expiring, revoking, equipping and unequipping slot cosmetics, and selecting or clearing weapon
 * skins. Each public method normalizes and checks its input first, and returns an
 * already-completed future for failures that need no profile. Otherwise it passes a decision
 * function to mutate. That function fires a cancellable change event, alters the profile and
 * returns a MutationDecision holding the result, the pre-change data and a deferred callback that
 * fires the matching "changed" events. mutate persists only decisions marked changed, and runs
 * that callback only when the save reports success.
 */
package gg.ixleza.cosmetic.profile;

import gg.ixleza.cosmetic.api.event.CosmeticOwnershipChangeEvent;
import gg.ixleza.cosmetic.api.event.CosmeticOwnershipChangedEvent;
import gg.ixleza.cosmetic.api.event.CosmeticSelectionChangeEvent;
import gg.ixleza.cosmetic.api.event.CosmeticSelectionChangedEvent;
import gg.ixleza.cosmetic.api.event.OwnershipAction;
import gg.ixleza.cosmetic.api.event.SelectionAction;
import gg.ixleza.cosmetic.api.model.CosmeticOperationResult;
import gg.ixleza.cosmetic.api.model.CosmeticSlot;
import gg.ixleza.cosmetic.api.model.CosmeticTarget;
import gg.ixleza.cosmetic.api.model.CosmeticView;
import gg.ixleza.cosmetic.api.model.OperationStatus;
import gg.ixleza.cosmetic.api.model.SlotTarget;
import gg.ixleza.cosmetic.api.model.WeaponTarget;
import gg.ixleza.cosmetic.api.model.WeaponType;
import gg.ixleza.cosmetic.catalog.CosmeticCatalog;
import gg.ixleza.cosmetic.catalog.CosmeticDefinition;
import gg.ixleza.cosmetic.storage.ProfileData;
import gg.ixleza.cosmetic.util.MainThreadExecutor;
import gg.ixleza.cosmetic.util.SerialOperationQueue;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.function.Supplier;

import org.bukkit.Bukkit;

public final class ProfileMutationService {
    private final ProfileManager profiles;
    private final MainThreadExecutor mainThread;
    /**
     * The catalog is fetched through this supplier at every lookup rather than cached, so each
     * operation reads whatever catalog the supplier returns at that moment.
     */
    private final Supplier<CosmeticCatalog> catalogs;
    /**
     * One queue keyed by player UUID is shared by every operation of this service.
     */
    private final SerialOperationQueue<UUID> queue = new SerialOperationQueue<>();

    public ProfileMutationService(
            ProfileManager profiles,
            MainThreadExecutor mainThread,
            Supplier<CosmeticCatalog> catalogs
    ) {
        this.profiles = profiles;
        this.mainThread = mainThread;
        this.catalogs = catalogs;
    }

    public CompletableFuture<CosmeticOperationResult> grant(UUID playerId, String cosmeticId) {
        // Zero is the "no expiry" marker throughout this class; expiration(0L) turns it into a
        // null Instant in the events.
        return grant(playerId, cosmeticId, 0L);
    }

    public CompletableFuture<CosmeticOperationResult> grantUntil(UUID playerId, String cosmeticId, Instant expiresAt) {
        // isAfter is strict, so an instant equal to now is rejected as well as a past or null one;
        // the rejection still reports the normalized id.
        if (expiresAt == null || !expiresAt.isAfter(Instant.now())) {
            return result(OperationStatus.INVALID_REQUEST, normalizeId(cosmeticId));
        }
        return grant(playerId, cosmeticId, expiresAt.toEpochMilli());
    }

    /**
     * expiresAt is epoch milliseconds, or 0 for permanent. The catalog check runs before queueing,
     * so an unknown id never acquires the profile.
     */
    private CompletableFuture<CosmeticOperationResult> grant(UUID playerId, String cosmeticId, long expiresAt) {
        String normalizedId = normalizeId(cosmeticId);
        Optional<CosmeticDefinition> definition = catalogs.get().find(normalizedId);
        if (definition.isEmpty()) {
            return result(OperationStatus.COSMETIC_NOT_FOUND, normalizedId);
        }
        Instant expiration = expiration(expiresAt);
        return mutate(playerId, handle -> {
            // Time passes between the check in grantUntil and the queued run on the main thread,
            // so a timed grant is checked again here; permanent grants (0) skip it.
            if (expiresAt > 0L && expiresAt <= System.currentTimeMillis()) {
                return MutationDecision.unchanged(OperationStatus.INVALID_REQUEST, normalizedId);
            }
            // canGrant decides whether this grant would add anything to what the profile holds;
            // false is reported as ALREADY_OWNED.
            if (!handle.profile().canGrant(normalizedId, expiresAt)) {
                return MutationDecision.unchanged(OperationStatus.ALREADY_OWNED, normalizedId);
            }
            CosmeticOwnershipChangeEvent event = new CosmeticOwnershipChangeEvent(
                    playerId,
                    handle.player(),
                    definition.get().view(),
                    OwnershipAction.GRANT,
                    expiration
            );
            // The mutation runs on the main thread, so listeners see this event there, before
            // anything is changed; cancelling leaves the profile untouched and nothing is
            // persisted.
            Bukkit.getPluginManager().callEvent(event);
            if (event.isCancelled()) {
                return MutationDecision.unchanged(OperationStatus.CANCELLED, normalizedId);
            }
            // Captured before the grant call so the decision carries the pre-change data that
            // mutate hands to persist.
            ProfileData before = handle.profile().data();
            handle.profile().grant(normalizedId, expiresAt);
            return MutationDecision.changed(normalizedId, before, () -> Bukkit.getPluginManager().callEvent(
                    new CosmeticOwnershipChangedEvent(
                            playerId,
                            handle.player(),
                            definition.get().view(),
                            OwnershipAction.GRANT,
                            expiration
                    )
            ));
        });
    }

    /**
     * Unlike revoke, there is no catalog pre-check and no cancellable event. The id must be among
     * the profile's cosmetics whose expiry has passed at this moment, otherwise NOT_OWNED.
     */
    public CompletableFuture<CosmeticOperationResult> expire(UUID playerId, String cosmeticId) {
        String normalizedId = normalizeId(cosmeticId);
        return mutate(playerId, handle -> {
            if (!handle.profile().expiredCosmetics(System.currentTimeMillis()).contains(normalizedId)) {
                return MutationDecision.unchanged(OperationStatus.NOT_OWNED, normalizedId);
            }
            // Looked up as optional, so an id no longer in the catalog can still be expired; it
            // then fires only the selection events, with no ownership event.
            Optional<CosmeticDefinition> definition = catalogs.get().find(normalizedId);
            Instant expiration = expiration(handle.profile().expirationEpochMillis(normalizedId));
            ProfileData before = handle.profile().data();
            // Must run before revoke, because it scans the current slot and weapon selections for
            // this id.
            List<Runnable> selectionEvents = selectionRemovalEvents(handle, normalizedId);
            handle.profile().revoke(normalizedId);
            // Order after a successful save: the ownership event first, then each
            // selection-cleared event collected above.
            return MutationDecision.changed(normalizedId, before, () -> {
                definition.ifPresent(value -> Bukkit.getPluginManager().callEvent(
                        new CosmeticOwnershipChangedEvent(playerId, handle.player(), value.view(), OwnershipAction.EXPIRE, expiration)
                ));
                selectionEvents.forEach(Runnable::run);
            });
        });
    }

    public CompletableFuture<CosmeticOperationResult> revoke(UUID playerId, String cosmeticId) {
        String normalizedId = normalizeId(cosmeticId);
        Optional<CosmeticDefinition> definition = catalogs.get().find(normalizedId);
        if (definition.isEmpty()) {
            return result(OperationStatus.COSMETIC_NOT_FOUND, normalizedId);
        }
        return mutate(playerId, handle -> {
            // Ownership is checked inside the queued mutation rather than up front, so it reflects
            // any operation for this player that ran earlier in the queue.
            if (!handle.profile().owns(normalizedId)) {
                return MutationDecision.unchanged(OperationStatus.NOT_OWNED, normalizedId);
            }
            // Read before the event and the revoke call so listeners and the changed event see the
            // expiry of the entry being removed; null for a permanent one.
            Instant expiration = expiration(handle.profile().expirationEpochMillis(normalizedId));
            CosmeticOwnershipChangeEvent event = new CosmeticOwnershipChangeEvent(playerId, handle.player(), definition.get().view(), OwnershipAction.REVOKE, expiration);
            Bukkit.getPluginManager().callEvent(event);
            if (event.isCancelled()) {
                return MutationDecision.unchanged(OperationStatus.CANCELLED, normalizedId);
            }
            ProfileData before = handle.profile().data();
            List<Runnable> selectionEvents = selectionRemovalEvents(handle, normalizedId);
            handle.profile().revoke(normalizedId);
            return MutationDecision.changed(normalizedId, before, () -> {
                Bukkit.getPluginManager().callEvent(
                        new CosmeticOwnershipChangedEvent(playerId, handle.player(), definition.get().view(), OwnershipAction.REVOKE, expiration)
                );
                selectionEvents.forEach(Runnable::run);
            });
        });
    }

    public CompletableFuture<CosmeticOperationResult> equip(UUID playerId, String cosmeticId) {
        String normalizedId = normalizeId(cosmeticId);
        Optional<CosmeticDefinition> definition = catalogs.get().find(normalizedId);
        if (definition.isEmpty()) {
            return result(OperationStatus.COSMETIC_NOT_FOUND, normalizedId);
        }
        // No weapon type is required here, so select also accepts a cosmetic whose target is a
        // weapon and stores it as that weapon's skin.
        return mutate(playerId, handle -> select(handle, definition.get(), null));
    }

    public CompletableFuture<CosmeticOperationResult> unequip(UUID playerId, CosmeticSlot slot) {
        // A null slot is rejected before queueing and reports no cosmetic id.
        if (slot == null) {
            return result(OperationStatus.INVALID_REQUEST, null);
        }
        return mutate(playerId, handle -> {
            String previousId = handle.profile().equipped(slot);
            // Nothing equipped in the slot gives NOT_SELECTED with a null id.
            if (previousId == null) {
                return MutationDecision.unchanged(OperationStatus.NOT_SELECTED, null);
            }
            // If the equipped id is no longer in the catalog, the events still fire, with a null
            // previous view.
            CosmeticView previous = catalogs.get().find(previousId).map(CosmeticDefinition::view).orElse(null);
            SlotTarget target = new SlotTarget(slot);
            CosmeticSelectionChangeEvent event = new CosmeticSelectionChangeEvent(playerId, handle.player(), target, previous, null, SelectionAction.UNEQUIP);
            Bukkit.getPluginManager().callEvent(event);
            if (event.isCancelled()) {
                // Both the cancelled result and the success result report the id that was
                // equipped, not a requested one.
                return MutationDecision.unchanged(OperationStatus.CANCELLED, previousId);
            }
            ProfileData before = handle.profile().data();
            handle.profile().unequip(slot);
            return MutationDecision.changed(previousId, before, () -> Bukkit.getPluginManager().callEvent(
                    new CosmeticSelectionChangedEvent(playerId, handle.player(), target, previous, null, SelectionAction.UNEQUIP)
            ));
        });
    }

    public CompletableFuture<CosmeticOperationResult> selectWeaponSkin(UUID playerId, WeaponType weaponType, String cosmeticId) {
        if (weaponType == null) {
            // This early rejection returns the caller's raw id, since normalization happens only
            // after this check.
            return result(OperationStatus.INVALID_REQUEST, cosmeticId);
        }
        String normalizedId = normalizeId(cosmeticId);
        Optional<CosmeticDefinition> definition = catalogs.get().find(normalizedId);
        if (definition.isEmpty()) {
            return result(OperationStatus.COSMETIC_NOT_FOUND, normalizedId);
        }
        // The definition must target a weapon of exactly this type; for example, a skin defined
        // for another weapon type gives TARGET_MISMATCH before any profile is acquired.
        if (!(definition.get().target() instanceof WeaponTarget(WeaponType targetType)) || targetType != weaponType) {
            return result(OperationStatus.TARGET_MISMATCH, normalizedId);
        }
        // select repeats the weapon-type check against the same definition inside the queued
        // mutation.
        return mutate(playerId, handle -> select(handle, definition.get(), weaponType));
    }

    public CompletableFuture<CosmeticOperationResult> clearWeaponSkin(UUID playerId, WeaponType weaponType) {
        if (weaponType == null) {
            return result(OperationStatus.INVALID_REQUEST, null);
        }
        return mutate(playerId, handle -> {
            // Mirrors unequip, but reads and clears the per-weapon skin instead of a slot.
            String previousId = handle.profile().weaponSkin(weaponType);
            if (previousId == null) {
                return MutationDecision.unchanged(OperationStatus.NOT_SELECTED, null);
            }
            CosmeticView previous = catalogs.get().find(previousId).map(CosmeticDefinition::view).orElse(null);
            WeaponTarget target = new WeaponTarget(weaponType);
            CosmeticSelectionChangeEvent event = new CosmeticSelectionChangeEvent(playerId, handle.player(), target, previous, null, SelectionAction.CLEAR_WEAPON);
            Bukkit.getPluginManager().callEvent(event);
            if (event.isCancelled()) {
                return MutationDecision.unchanged(OperationStatus.CANCELLED, previousId);
            }
            ProfileData before = handle.profile().data();
            handle.profile().clearWeaponSkin(weaponType);
            return MutationDecision.changed(previousId, before, () -> Bukkit.getPluginManager().callEvent(
                    new CosmeticSelectionChangedEvent(playerId, handle.player(), target, previous, null, SelectionAction.CLEAR_WEAPON)
            ));
        });
    }

    /**
     * Shared by equip (requiredWeaponType null) and selectWeaponSkin. It uses definition.id() as
     * the cosmetic id, not the caller's string.
     */
    private MutationDecision select(ProfileHandle handle, CosmeticDefinition definition, WeaponType requiredWeaponType) {
        String cosmeticId = definition.id();
        if (!handle.profile().owns(cosmeticId)) {
            return MutationDecision.unchanged(OperationStatus.NOT_OWNED, cosmeticId);
        }
        String previousId;
        CosmeticTarget target = definition.target();
        SelectionAction action;
        // A slot cosmetic can never satisfy a weapon-skin request, so any non-null required type
        // is a mismatch.
        if (target instanceof SlotTarget(CosmeticSlot slot)) {
            if (requiredWeaponType != null) {
                return MutationDecision.unchanged(OperationStatus.TARGET_MISMATCH, cosmeticId);
            }
            previousId = handle.profile().equipped(slot);
            action = SelectionAction.EQUIP;
        } else if (target instanceof WeaponTarget(WeaponType weaponType)) {
            // With no required type, any weapon target is accepted for its own weapon type.
            if (requiredWeaponType != null && weaponType != requiredWeaponType) {
                return MutationDecision.unchanged(OperationStatus.TARGET_MISMATCH, cosmeticId);
            }
            previousId = handle.profile().weaponSkin(weaponType);
            action = SelectionAction.SELECT_WEAPON;
        } else {
            // Any other target kind cannot be selected.
            return MutationDecision.unchanged(OperationStatus.TARGET_MISMATCH, cosmeticId);
        }
        // previousId may be null when nothing is selected; equals then returns false and the
        // selection proceeds.
        if (cosmeticId.equals(previousId)) {
            return MutationDecision.unchanged(OperationStatus.ALREADY_SELECTED, cosmeticId);
        }
        CosmeticView previous = catalogs.get().find(previousId).map(CosmeticDefinition::view).orElse(null);
        CosmeticSelectionChangeEvent event = new CosmeticSelectionChangeEvent(
                handle.profile().playerId(),
                handle.player(),
                target,
                previous,
                definition.view(),
                action
        );
        // The event carries both the previous and the new view, so listeners can tell a
        // replacement from a first selection.
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return MutationDecision.unchanged(OperationStatus.CANCELLED, cosmeticId);
        }
        ProfileData before = handle.profile().data();
        // The target type is tested again to pick the setter; the cast in the else branch holds
        // because any other target returned earlier.
        if (target instanceof SlotTarget(CosmeticSlot slot)) {
            handle.profile().equip(slot, cosmeticId);
        } else {
            handle.profile().selectWeaponSkin(((WeaponTarget) target).weaponType(), cosmeticId);
        }
        return MutationDecision.changed(cosmeticId, before, () -> Bukkit.getPluginManager().callEvent(
                new CosmeticSelectionChangedEvent(handle.profile().playerId(), handle.player(), target, previous, definition.view(), action)
        ));
    }

    // Collects the "selection cleared" events for every slot and weapon currently using the cosmetic,
    // so they can be fired after the removal has been persisted.
    private List<Runnable> selectionRemovalEvents(ProfileHandle handle, String cosmeticId) {
        List<Runnable> events = new ArrayList<>();
        // The previous view is looked up once and shared by every collected event; it is null when
        // the id is not in the catalog.
        CosmeticView previous = catalogs.get().find(cosmeticId).map(CosmeticDefinition::view).orElse(null);
        handle.profile().equippedCosmetics().forEach((slot, selected) -> {
            if (cosmeticId.equals(selected)) {
                // Each match adds a deferred call, so a cosmetic selected in two places yields two
                // events, slots first and then weapons.
                events.add(() -> Bukkit.getPluginManager().callEvent(new CosmeticSelectionChangedEvent(
                        handle.profile().playerId(),
                        handle.player(),
                        new SlotTarget(slot),
                        previous,
                        null,
                        SelectionAction.UNEQUIP
                )));
            }
        });
        handle.profile().selectedWeaponSkins().forEach((weaponType, selected) -> {
            if (cosmeticId.equals(selected)) {
                events.add(() -> Bukkit.getPluginManager().callEvent(new CosmeticSelectionChangedEvent(
                        handle.profile().playerId(),
                        handle.player(),
                        new WeaponTarget(weaponType),
                        previous,
                        null,
                        SelectionAction.CLEAR_WEAPON
                )));
            }
        });
        // Empty when the cosmetic is not selected anywhere, which makes the later forEach a no-op.
        return events;
    }

    // Runs the mutation on the main thread, serialized per player; changes are persisted first and
    // the follow-up events only fire once the save succeeded.
    private CompletableFuture<CosmeticOperationResult> mutate(
            UUID playerId,
            Function<ProfileHandle, MutationDecision> mutation
    ) {
        // A null player id never reaches the queue.
        if (playerId == null) {
            return result(OperationStatus.INVALID_REQUEST, null);
        }
        // The whole chain, from acquire to the final result, is inside the queued task. The
        // queue's ordering for a player therefore covers the mutation and the save, not just the
        // acquire.
        return queue.submit(playerId, () -> profiles.acquire(playerId).thenCompose(optionalHandle -> {
            if (optionalHandle.isEmpty()) {
                // An empty handle means no profile is available, reported as NOT_READY with no
                // cosmetic id.
                return result(OperationStatus.NOT_READY, null);
            }
            ProfileHandle handle = optionalHandle.get();
            // The decision function, with its event calls and profile changes, runs through the
            // main-thread executor, not on the thread that finished acquire.
            return mainThread.supply(() -> mutation.apply(handle)).thenCompose(decision -> {
                if (!decision.changed()) {
                    // Unchanged decisions, including cancellations and rejections, return without
                    // persisting.
                    return CompletableFuture.completedFuture(decision.result());
                }
                // persist gets the handle and the pre-change data and completes with a success
                // flag.
                return profiles.persist(handle, decision.before()).thenCompose(saved ->
                        mainThread.supply(() -> {
                            // On a failed save the result becomes STORAGE_ERROR with the same
                            // cosmetic id, and afterPersist is skipped, so no "changed" events
                            // fire.
                            if (!saved) {
                                return new CosmeticOperationResult(OperationStatus.STORAGE_ERROR, decision.result().cosmeticId());
                            }
                            decision.afterPersist().run();
                            return decision.result();
                        })
                );
            });
        }));
    }

    private String normalizeId(String cosmeticId) {
        // A null id becomes the empty string; otherwise whitespace is trimmed and the id is
        // lower-cased with Locale.ROOT so the result does not depend on the server's locale. For
        // example, "  Red_Hat " becomes "red_hat".
        return cosmeticId == null ? "" : cosmeticId.trim().toLowerCase(Locale.ROOT);
    }

    private Instant expiration(long expiresAt) {
        // Only 0 maps to null; any other value, including one already in the past, becomes an
        // Instant.
        return expiresAt == 0L ? null : Instant.ofEpochMilli(expiresAt);
    }

    private CompletableFuture<CosmeticOperationResult> result(OperationStatus status, String cosmeticId) {
        // Used for early rejections: the future is already complete, with no queueing and no
        // main-thread hop.
        return CompletableFuture.completedFuture(new CosmeticOperationResult(status, cosmeticId));
    }

    /**
     * The result of one decision function. before and afterPersist are used only when changed is
     * true.
     */
    private record MutationDecision(
            CosmeticOperationResult result,
            boolean changed,
            ProfileData before,
            Runnable afterPersist
    ) {
        private static MutationDecision unchanged(OperationStatus status, String cosmeticId) {
            // Unchanged decisions carry no snapshot and a no-op callback; mutate never reads
            // either, because it returns before persisting.
            return new MutationDecision(new CosmeticOperationResult(status, cosmeticId), false, null, () -> {
            });
        }

        private static MutationDecision changed(String cosmeticId, ProfileData before, Runnable afterPersist) {
            // Every changed decision reports success here; mutate may still replace it with
            // STORAGE_ERROR if the save fails.
            return new MutationDecision(CosmeticOperationResult.success(cosmeticId), true, before, afterPersist);
        }
    }
}
