/*
 * Bukkit event with the same fields as CosmeticSelectionChangeEvent, but not cancellable, so
 * listeners can only observe the selection change it describes.
 */
package gg.ixleza.cosmetic.api.event;

import gg.ixleza.cosmetic.api.model.CosmeticTarget;
import gg.ixleza.cosmetic.api.model.CosmeticView;

import java.util.Objects;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CosmeticSelectionChangedEvent extends Event {
    /**
     * Shared by getHandlers and the static getHandlerList, which Bukkit uses to register
     * listeners.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final UUID playerId;
    private final Player player;
    private final CosmeticTarget target;
    private final CosmeticView previousCosmetic;
    private final CosmeticView nextCosmetic;
    private final SelectionAction action;

    public CosmeticSelectionChangedEvent(
        UUID playerId,
        @Nullable Player player,
        CosmeticTarget target,
        @Nullable CosmeticView previousCosmetic,
        @Nullable CosmeticView nextCosmetic,
        SelectionAction action
    ) {
        // playerId, target and action throw a NullPointerException naming the field when null;
        // player, previousCosmetic and nextCosmetic are stored as given.
        this.playerId = Objects.requireNonNull(playerId, "playerId");
        this.player = player;
        this.target = Objects.requireNonNull(target, "target");
        this.previousCosmetic = previousCosmetic;
        this.nextCosmetic = nextCosmetic;
        this.action = Objects.requireNonNull(action, "action");
    }

    public UUID playerId() {
        return playerId;
    }

    public @Nullable Player player() {
        return player;
    }

    public CosmeticTarget target() {
        return target;
    }

    public @Nullable CosmeticView previousCosmetic() {
        return previousCosmetic;
    }

    public @Nullable CosmeticView nextCosmetic() {
        return nextCosmetic;
    }

    public SelectionAction action() {
        return action;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static @NotNull HandlerList getHandlerList() {
        return HANDLERS;
    }
}
