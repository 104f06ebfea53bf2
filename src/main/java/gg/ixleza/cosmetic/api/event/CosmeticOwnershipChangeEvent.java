/*
 * Cancellable Bukkit event describing a grant, revoke or expiry of one cosmetic for a player, with
 * an optional expiry time. Listeners veto it through setCancelled, and the code that fires it
 * reads isCancelled. It is the cancellable counterpart of CosmeticOwnershipChangedEvent.
 */
package gg.ixleza.cosmetic.api.event;

import gg.ixleza.cosmetic.api.model.CosmeticView;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CosmeticOwnershipChangeEvent extends Event implements Cancellable {
    /**
     * Bukkit finds listeners through the static getHandlerList, so both that method and
     * getHandlers must return this one list.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final UUID playerId;
    private final Player player;
    private final CosmeticView cosmetic;
    private final OwnershipAction action;
    private final Instant expiresAt;
    /**
     * Starts false; only setCancelled changes it.
     */
    private boolean cancelled;

    /**
     * Shorter form for actions with no expiry; expiresAt is left null.
     */
    public CosmeticOwnershipChangeEvent(
        UUID playerId,
        @Nullable Player player,
        CosmeticView cosmetic,
        OwnershipAction action
    ) {
        this(playerId, player, cosmetic, action, null);
    }

    public CosmeticOwnershipChangeEvent(
        UUID playerId,
        @Nullable Player player,
        CosmeticView cosmetic,
        OwnershipAction action,
        @Nullable Instant expiresAt
    ) {
        // playerId, cosmetic and action are required and throw a NullPointerException naming the
        // field; player and expiresAt may be null.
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
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static @NotNull HandlerList getHandlerList() {
        return HANDLERS;
    }
}
