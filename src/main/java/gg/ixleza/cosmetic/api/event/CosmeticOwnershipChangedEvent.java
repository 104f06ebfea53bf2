/*
 * Bukkit event carrying the same player, cosmetic, action and optional expiry as
 * CosmeticOwnershipChangeEvent, but with no cancellation, so listeners can only observe it.
 */
package gg.ixleza.cosmetic.api.event;

import gg.ixleza.cosmetic.api.model.CosmeticView;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CosmeticOwnershipChangedEvent extends Event {
    /**
     * A single list returned by both getHandlers and the static getHandlerList, as Bukkit
     * registration expects.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final UUID playerId;
    private final Player player;
    private final CosmeticView cosmetic;
    private final OwnershipAction action;
    private final Instant expiresAt;

    public CosmeticOwnershipChangedEvent(
        UUID playerId,
        @Nullable Player player,
        CosmeticView cosmetic,
        OwnershipAction action
    ) {
        // No expiry is given, so expiresAt() returns null.
        this(playerId, player, cosmetic, action, null);
    }

    public CosmeticOwnershipChangedEvent(
        UUID playerId,
        @Nullable Player player,
        CosmeticView cosmetic,
        OwnershipAction action,
        @Nullable Instant expiresAt
    ) {
        // Required fields throw a NullPointerException naming the field; the player object and the
        // expiry may be absent.
        this.playerId = Objects.requireNonNull(playerId, "playerId");
        this.player = player;
        this.cosmetic = Objects.requireNonNull(cosmetic, "cosmetic");
        this.action = Objects.requireNonNull(action, "action");
        this.expiresAt = expiresAt;
    }

    public UUID playerId() {
        return playerId;
    }

    public @Nullable Player player() {
        return player;
    }

    public CosmeticView cosmetic() {
        return cosmetic;
    }

    public OwnershipAction action() {
        return action;
    }

    public @Nullable Instant expiresAt() {
        return expiresAt;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static @NotNull HandlerList getHandlerList() {
        return HANDLERS;
    }
}
