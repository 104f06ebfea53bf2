/*
 * Opens cosmetic menus and carries out their clicks. Opening needs ready profiles and the player's
 * online snapshot; it then normalizes the requested state and renders a new inventory through the
 * renderer. Clicks arrive as MenuActions read from the holder. Navigation actions reopen the menu
 * with a derived state. Select and unequip start an asynchronous profile mutation whose result is
 * handled back on the server thread, where the player gets feedback and the menu may be reopened
 * with the stored state.
 */
package gg.ixleza.cosmetic.gui;

import gg.ixleza.cosmetic.api.model.CosmeticOperationResult;
import gg.ixleza.cosmetic.api.model.CosmeticTarget;
import gg.ixleza.cosmetic.api.model.OperationStatus;
import gg.ixleza.cosmetic.api.model.PlayerCosmeticSnapshot;
import gg.ixleza.cosmetic.api.model.RenderMode;
import gg.ixleza.cosmetic.api.model.SlotTarget;
import gg.ixleza.cosmetic.api.model.WeaponTarget;
import gg.ixleza.cosmetic.catalog.CosmeticDefinition;
import gg.ixleza.cosmetic.config.ContentSnapshot;
import gg.ixleza.cosmetic.gui.config.MenuConfig;
import gg.ixleza.cosmetic.profile.ProfileManager;
import gg.ixleza.cosmetic.profile.ProfileMutationService;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.Plugin;

/** 负责打开外观菜单并处理菜单中的点击操作。 */
public final class CosmeticMenuService {

    private final Plugin plugin;
    /**
     * Read afresh on each call, so reloaded content applies to the next open or click.
     */
    private final Supplier<ContentSnapshot> content;
    private final ProfileManager profiles;
    private final ProfileMutationService mutations;
    private final CosmeticMenuRenderer renderer;

    public CosmeticMenuService(
        Plugin plugin,
        Supplier<ContentSnapshot> content,
        ProfileManager profiles,
        ProfileMutationService mutations
    ) {
        this.plugin = plugin;
        this.content = content;
        this.profiles = profiles;
        this.mutations = mutations;
        this.renderer = new CosmeticMenuRenderer(content);
    }

    /** 从配置的第一个分类打开。 */
    public void open(Player player) {
        MenuConfig menu = content.get().menu();
        // Requires at least one configured category, and uses the first key in the map's iteration
        // order as the default.
        open(player, MenuState.main(menu.categories().keySet().iterator().next()));
    }

    public void open(Player player, MenuState requested) {
        // Both checks only send a message and return, leaving any open menu as it is.
        if (!profiles.ready()) {
            content.get().locales().send(player, "general.not-ready");
            return;
        }

        Optional<PlayerCosmeticSnapshot> profile = profiles.onlineSnapshot(player.getUniqueId());
        if (profile.isEmpty()) {
            content.get().locales().send(player, "gui.loading");
            return;
        }

        ContentSnapshot snapshot = content.get();
        MenuState state = normalizeState(snapshot.menu(), requested);
        Inventory inventory = renderer.render(player, snapshot, state, profile.get());
        player.openInventory(inventory);
    }

    public void handle(Player player, CosmeticMenuHolder holder, MenuAction action) {
        // Clicks from a player other than the menu's owner are ignored.
        if (!holder.playerId().equals(player.getUniqueId())) return;
        MenuState state = holder.state();
        if (action instanceof MenuAction.SelectCategory category) {
            open(player, state.withCategory(category.categoryId()));
        } else if (action instanceof MenuAction.SelectWeapon weapon) {
            open(player, state.withWeapon(weapon.weaponType()));
        } else if (action instanceof MenuAction.OpenWeapons) {
            open(player, state.openWeapons());
        } else if (action instanceof MenuAction.BackToMain) {
            open(player, state.backToMain());
        } else if (action instanceof MenuAction.PreviousWeaponTypePage) {
            // Tab and cosmetic page numbers are only stepped here; the renderer clamps them into
            // range on the next open.
            open(player, state.withWeaponTypePage(state.weaponTypePage() - 1, state.weaponType()));
        } else if (action instanceof MenuAction.NextWeaponTypePage) {
            open(player, state.withWeaponTypePage(state.weaponTypePage() + 1, state.weaponType()));
        } else if (action instanceof MenuAction.PreviousPage) {
            open(player, state.withPage(state.page() - 1));
        } else if (action instanceof MenuAction.NextPage) {
            open(player, state.withPage(state.page() + 1));
        } else if (action instanceof MenuAction.SelectCosmetic cosmetic) {
            select(player, state, cosmetic.cosmeticId());
        } else if (action instanceof MenuAction.Unequip) {
            unequip(player, state);
        } else if (action instanceof MenuAction.Close) {
            player.closeInventory();
        }
    }

    private void select(Player player, MenuState state, String cosmeticId) {
        ContentSnapshot snapshot = content.get();
        Optional<PlayerCosmeticSnapshot> profile = profiles.onlineSnapshot(player.getUniqueId());
        Optional<CosmeticDefinition> definition = snapshot.catalog().find(cosmeticId);
        if (profile.isEmpty() || definition.isEmpty()) {
            snapshot.locales().send(player, "general.not-ready");
            return;
        }
        // Ownership and display mode are checked again at click time because the rendered menu may
        // be out of date.
        if (!profile.get().ownedCosmetics().contains(cosmeticId)) {
            snapshot.locales().send(player, "feedback.locked");
            return;
        }

        if (mode(player, definition.get().target()) == RenderMode.HIDDEN) {
            snapshot.locales().send(player, "feedback.hidden");
            return;
        }
        // true marks this as an equip, which selects the equip feedback message and placeholder.
        complete(player, state, mutations.equip(player.getUniqueId(), cosmeticId), true);
    }

    private void unequip(Player player, MenuState state) {
        CosmeticTarget target = state.target(content.get().menu());
        // A slot target is unequipped by slot, and any other target is treated as a weapon whose
        // skin is cleared.
        CompletableFuture<CosmeticOperationResult> operation = target instanceof SlotTarget slot
            ? mutations.unequip(player.getUniqueId(), slot.slot())
            : mutations.clearWeaponSkin(player.getUniqueId(), ((WeaponTarget) target).weaponType());
        complete(player, state, operation, false);
    }

    private void complete(
        Player player,
        MenuState state,
        CompletableFuture<CosmeticOperationResult> operation,
        boolean equipAction
    ) {
        operation.whenComplete((result, throwable) -> {
            // The callback can run on the thread that completed the future, so work is moved to
            // the main thread through the scheduler. It is skipped once the plugin is disabled,
            // because Bukkit refuses tasks for a disabled plugin.
            if (!plugin.isEnabled()) return;
            Bukkit.getScheduler().runTask(plugin, () -> {
                // The player may have left while the mutation was running.
                if (!player.isOnline()) return;
                if (throwable != null) {
                    // Failures report the innermost cause's message.
                    content.get().locales().send(player, "general.operation-failed", Map.of("reason", rootMessage(throwable)));
                    return;
                }
                sendResult(player, result, equipAction, state);
                // 成功或已处于选中状态时重新打开菜单，以展示最新的档案状态。
                if (result.successful() || result.status() == OperationStatus.ALREADY_SELECTED) open(player, state);
            });
        });
    }

    private void sendResult(Player player, CosmeticOperationResult result, boolean equipAction, MenuState state) {
        switch (result.status()) {
            case SUCCESS, ALREADY_SELECTED -> content.get().locales().send(
                player,
                equipAction ? "feedback.equipped" : "feedback.unequipped",
                Map.of(equipAction ? "cosmetic" : "target", equipAction
                    ? result.cosmeticId()
                    : state.target(content.get().menu()).key())
            );
            case NOT_OWNED -> content.get().locales().send(player, "feedback.locked");
            case NOT_READY -> content.get().locales().send(player, "general.not-ready");
            // Storage errors produce no message here.
            case STORAGE_ERROR -> {}
            // Any other status is reported by its enum name.
            default -> content.get().locales().send(player, "general.operation-failed", Map.of("reason", result.status().name()));
        }
    }

    private RenderMode mode(Player player, CosmeticTarget target) {
        ContentSnapshot snapshot = content.get();
        if (target instanceof SlotTarget slot) {
            return snapshot.displayPolicy().mode(
                snapshot.settings().serverId(), player.getWorld().getName(), slot.slot());
        }
        return snapshot.displayPolicy().weaponMode(
            snapshot.settings().serverId(), player.getWorld().getName(), ((WeaponTarget) target).weaponType());
    }

    private MenuState normalizeState(MenuConfig menu, MenuState requested) {
        String fallbackCategory = menu.categories().keySet().iterator().next();
        if (requested == null) return MenuState.main(fallbackCategory);
        // An unknown or missing category id falls back to the first configured one. View, weapon
        // type and both page numbers pass through unchanged for the renderer to resolve.
        String category = menu.categories().containsKey(requested.categoryId())
            ? requested.categoryId() : fallbackCategory;
        return new MenuState(
            requested.view(),
            category,
            requested.weaponType(),
            requested.page(),
            requested.weaponTypePage()
        );
    }

    /**
     * Follows getCause to the end of the chain and uses that exception's message, or its simple
     * class name when the message is null.
     */
    private String rootMessage(Throwable throwable) {
        Throwable current = throwable;
        while (current.getCause() != null) current = current.getCause();
        return current.getMessage() == null ? current.getClass().getSimpleName() : current.getMessage();
    }
}
