/*
 * Handles the plugin's management command and its tab completion. onCommand lowercases the first
 * argument and dispatches to one handler per subcommand; help and reload run at any time, and
 * every other subcommand runs only once the plugin reports itself ready. Each mutating handler
 * checks a permission, parses its arguments through CommandMutationArguments, checks the cosmetic
 * against the catalog and resolves the player, then passes the returned future to
 * completeMutation, which turns the outcome into a localized message. The asynchronous callbacks
 * in this class go through runMain, so replies are sent on the server's main thread and are
 * dropped once the plugin is disabled.
 */
package gg.ixleza.cosmetic.command;

import gg.ixleza.cosmetic.IxlezaCosmeticPlugin;
import gg.ixleza.cosmetic.api.model.CosmeticOperationResult;
import gg.ixleza.cosmetic.api.model.CosmeticSlot;
import gg.ixleza.cosmetic.api.model.PlayerCosmeticSnapshot;
import gg.ixleza.cosmetic.api.model.SlotTarget;
import gg.ixleza.cosmetic.api.model.WeaponTarget;
import gg.ixleza.cosmetic.api.model.WeaponType;
import gg.ixleza.cosmetic.catalog.CosmeticDefinition;
import gg.ixleza.cosmetic.gui.CosmeticMenuService;
import gg.ixleza.cosmetic.locale.LocaleManager;
import gg.ixleza.cosmetic.profile.BulkGrantService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public final class CosmeticCommand implements TabExecutor {
    private final IxlezaCosmeticPlugin plugin;
    private final CosmeticMenuService menus;
    private final BulkGrantService bulkGrants;
    /**
     * Turns the player argument of grant, revoke, equip, unequip and info into a player id and a
     * display name.
     */
    private final CommandPlayerResolver playerTargets = new CommandPlayerResolver();

    public CosmeticCommand(IxlezaCosmeticPlugin plugin, CosmeticMenuService menus) {
        this.plugin = plugin;
        this.menus = menus;
        // Built once from the plugin's profile and mutation services, so both must already exist
        // when the command is constructed.
        this.bulkGrants = new BulkGrantService(plugin.profiles(), plugin.mutations());
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // A bare command opens the sender's own menu, with the same checks as "open" with no name.
        if (args.length == 0) return openSelf(sender);
        String subcommand = args[0].toLowerCase(Locale.ROOT);
        if (subcommand.equals("help")) {
            locales().send(sender, "command.management-help");
            return true;
        }
        // Help and reload are handled before the readiness check, so an operator can still reload
        // while the runtime is not ready.
        if (subcommand.equals("reload")) return reload(sender);
        if (!plugin.runtimeState().ready()) {
            locales().send(sender, "general.not-ready");
            return true;
        }
        // Each branch returns true, so Bukkit never prints the command's usage text; unknown
        // subcommands get the help message instead.
        return switch (subcommand) {
            case "open" -> open(sender, args);
            case "grant" -> ownership(sender, args, true);
            case "revoke" -> ownership(sender, args, false);
            case "equip" -> equip(sender, args);
            case "unequip" -> unequip(sender, args);
            case "info" -> info(sender, args);
            default -> showHelp(sender);
        };
    }

    private boolean openSelf(CommandSender sender) {
        // Only a player can view a menu, so console senders get a player-only message.
        if (!(sender instanceof Player player)) {
            locales().send(sender, "general.player-only");
            return true;
        }
        if (!sender.hasPermission("fotiacosmetic.use")) {
            locales().send(sender, "general.no-permission");
            return true;
        }
        menus.open(player);
        return true;
    }

    private boolean open(CommandSender sender, String[] args) {
        // "open" with no name delegates to openSelf, keeping the player-only and use-permission
        // checks.
        if (args.length == 1) return openSelf(sender);
        if (!sender.hasPermission("fotiacosmetic.command.open.other")) {
            locales().send(sender, "general.no-permission");
            return true;
        }
        // Exact-name lookup among online players only, so menus cannot be opened for offline
        // players.
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            locales().send(sender, "general.player-not-found", Map.of("player", args[1]));
            return true;
        }
        menus.open(target);
        return true;
    }

    private boolean ownership(CommandSender sender, String[] args, boolean grant) {
        String permission = grant ? "fotiacosmetic.command.grant" : "fotiacosmetic.command.revoke";
        if (!sender.hasPermission(permission)) {
            locales().send(sender, "general.no-permission");
            return true;
        }
        CommandMutationArguments.CosmeticInput input;
        try {
            // Grant and revoke use different parsers, and only the grant path reads option()
            // afterwards; any parse error is turned into a target or help message.
            input = grant ? CommandMutationArguments.parseGrant(args) : CommandMutationArguments.parseWithCosmetic(args);
        } catch (IllegalArgumentException exception) {
            return invalidMutationSyntax(sender, args);
        }
        // Starts as permanent; revoke never replaces it, so revoke placeholders never carry a
        // duration.
        GrantDeadlineParser.Deadline deadline = GrantDeadlineParser.Deadline.permanent();
        if (grant && input.option() != null) {
            // Relative durations are measured from the current wall-clock time, so "7d" means
            // seven days from this command.
            var parsed = GrantDeadlineParser.parse(input.option(), System.currentTimeMillis());
            if (parsed.isEmpty()) {
                locales().send(sender, "general.invalid-duration", Map.of("duration", input.option()));
                return true;
            }
            deadline = parsed.get();
        }
        // The catalog and target check runs before the wildcard check, so "*" grants are also
        // rejected for unknown or mismatched cosmetics.
        if (!validTarget(sender, input.target(), input.cosmeticId())) return true;
        // The wildcard is honoured only for grant; a revoke of "*" is passed to the resolver like
        // any other name.
        if (grant && input.player().equals("*")) {
            return grantAll(sender, input.cosmeticId(), deadline);
        }
        var target = playerTargets.resolve(input.player());
        if (target.isEmpty()) {
            locales().send(sender, "general.player-not-found", Map.of("player", input.player()));
            return true;
        }
        CompletableFuture<CosmeticOperationResult> future = grant
                ? grant(target.get().playerId(), input.cosmeticId(), deadline)
                : plugin.mutations().revoke(target.get().playerId(), input.cosmeticId());
        // Example: a grant with "7d" picks grant-limited-success and adds duration "7d", a
        // permanent grant picks grant-success, and revoke always picks revoke-success.
        String successKey = grant
                ? deadline.permanentGrant() ? "command.grant-success" : "command.grant-limited-success"
                : "command.revoke-success";
        Map<String, String> placeholders = deadline.permanentGrant()
                ? Map.of("player", target.get().displayName(), "cosmetic", input.cosmeticId())
                : Map.of("player", target.get().displayName(), "cosmetic", input.cosmeticId(),
                "duration", deadline.input());
        completeMutation(sender, future, successKey, placeholders);
        return true;
    }

    private CompletableFuture<CosmeticOperationResult> grant(UUID playerId, String cosmeticId,
                                                             GrantDeadlineParser.Deadline deadline) {
        // expiresAt() throws for a permanent deadline, which is why the permanent case is branched
        // off first.
        return deadline.permanentGrant()
                ? plugin.mutations().grant(playerId, cosmeticId)
                : plugin.mutations().grantUntil(playerId, cosmeticId, deadline.expiresAt());
    }

    private boolean grantAll(CommandSender sender, String cosmeticId, GrantDeadlineParser.Deadline deadline) {
        if (plugin.content().catalog().find(cosmeticId).isEmpty()) {
            locales().send(sender, "general.cosmetic-not-found", Map.of("cosmetic", cosmeticId));
            return true;
        }
        // A set, so a player who is both in the offline list and online is granted only once.
        Set<UUID> players = new HashSet<>();
        // Covers every player the server has record of, not just those online.
        for (OfflinePlayer offlinePlayer : Bukkit.getOfflinePlayers()) players.add(offlinePlayer.getUniqueId());
        Bukkit.getOnlinePlayers().forEach(player -> players.add(player.getUniqueId()));
        // The expiry is passed as null for a permanent grant.
        bulkGrants.grant(players, cosmeticId,
                        deadline.permanentGrant() ? null : deadline.expiresAt())
                .whenComplete((result, throwable) -> runMain(() -> {
                    // A failed bulk grant reports the deepest cause's message instead of the
                    // counts.
                    if (throwable != null) {
                        locales().send(sender, "general.operation-failed",
                                Map.of("reason", rootMessage(throwable)));
                        return;
                    }
                    String key = deadline.permanentGrant()
                            ? "command.grant-all-success"
                            : "command.grant-all-limited-success";
                    // The limited form adds the duration text; both forms report total, updated,
                    // unchanged and failed counts from the bulk result.
                    Map<String, String> placeholders = deadline.permanentGrant()
                            ? Map.of("cosmetic", cosmeticId, "total",
                            Integer.toString(result.total()), "updated", Integer.toString(result.updated()),
                            "unchanged", Integer.toString(result.unchanged()),
                            "failed", Integer.toString(result.failed()))
                            : Map.of("cosmetic", cosmeticId, "duration", deadline.input(),
                            "total", Integer.toString(result.total()),
                            "updated", Integer.toString(result.updated()),
                            "unchanged", Integer.toString(result.unchanged()),
                            "failed", Integer.toString(result.failed()));
                    locales().send(sender, key, placeholders);
                }));
        return true;
    }

    private boolean equip(CommandSender sender, String[] args) {
        if (!sender.hasPermission("fotiacosmetic.command.equip")) {
            locales().send(sender, "general.no-permission");
            return true;
        }
        CommandMutationArguments.CosmeticInput input;
        try {
            input = CommandMutationArguments.parseWithCosmetic(args);
        } catch (IllegalArgumentException exception) {
            return invalidMutationSyntax(sender, args);
        }
        // Equip uses the same catalog and target check as grant, so a cosmetic cannot be equipped
        // into a slot or weapon it was not defined for.
        if (!validTarget(sender, input.target(), input.cosmeticId())) return true;
        var target = playerTargets.resolve(input.player());
        if (target.isEmpty()) {
            locales().send(sender, "general.player-not-found", Map.of("player", input.player()));
            return true;
        }
        completeMutation(sender,
                plugin.mutations().equip(target.get().playerId(), input.cosmeticId()),
                "command.equip-success",
                Map.of("player", target.get().displayName(), "cosmetic", input.cosmeticId()));
        return true;
    }

    private boolean unequip(CommandSender sender, String[] args) {
        if (!sender.hasPermission("fotiacosmetic.command.unequip")) {
            locales().send(sender, "general.no-permission");
            return true;
        }
        // Unequip names only a target, not a cosmetic, so there is no catalog check.
        CommandMutationArguments.TargetInput input;
        try {
            input = CommandMutationArguments.parseTarget(args);
        } catch (IllegalArgumentException exception) {
            return invalidMutationSyntax(sender, args);
        }
        var target = playerTargets.resolve(input.player());
        if (target.isEmpty()) {
            locales().send(sender, "general.player-not-found", Map.of("player", input.player()));
            return true;
        }
        // The switch has no default, so the compiler requires these two cases to cover every kind
        // of target: a slot is unequipped and a weapon has its skin cleared.
        CompletableFuture<CosmeticOperationResult> future = switch (input.target().target()) {
            case SlotTarget slotTarget -> plugin.mutations().unequip(target.get().playerId(), slotTarget.slot());
            case WeaponTarget weaponTarget -> plugin.mutations()
                    .clearWeaponSkin(target.get().playerId(), weaponTarget.weaponType());
        };
        completeMutation(sender, future, "command.unequip-success",
                Map.of("player", target.get().displayName(), "target", input.target().externalForm()));
        return true;
    }

    /**
     * Returns false after sending its own message, so callers only stop without replying again.
     */
    private boolean validTarget(CommandSender sender, CommandCosmeticTarget target, String cosmeticId) {
        var definition = plugin.content().catalog().find(cosmeticId);
        if (definition.isEmpty()) {
            locales().send(sender, "general.cosmetic-not-found", Map.of("cosmetic", cosmeticId));
            return false;
        }
        if (target.matches(definition.get().target())) return true;
        // Example: asking for slot "hat" with a weapon cosmetic reports the requested target as
        // expected and the cosmetic's own target as actual.
        locales().send(sender, "general.cosmetic-target-mismatch", Map.of(
                "cosmetic", cosmeticId,
                "expected", target.externalForm(),
                "actual", new CommandCosmeticTarget(definition.get().target()).externalForm()));
        return false;
    }

    private boolean showHelp(CommandSender sender) {
        locales().send(sender, "command.management-help");
        return true;
    }

    private boolean invalidMutationSyntax(CommandSender sender, String[] args) {
        // Separates a bad target from other syntax errors: only when the third argument is slot or
        // weapon and a fourth exists is the pair reparsed, and a failure there reports, for
        // example, "slot:foo"; everything else falls back to help.
        if (args.length >= 4 && (args[2].equalsIgnoreCase("slot") || args[2].equalsIgnoreCase("weapon"))) {
            try {
                CommandCosmeticTarget.parse(args[2], args[3]);
            } catch (IllegalArgumentException exception) {
                locales().send(sender, "general.invalid-target",
                        Map.of("target", args[2] + ":" + args[3]));
                return true;
            }
        }
        return showHelp(sender);
    }

    private boolean info(CommandSender sender, String[] args) {
        if (!sender.hasPermission("fotiacosmetic.command.info")) {
            locales().send(sender, "general.no-permission");
            return true;
        }
        // info takes exactly one argument, the player name.
        if (args.length != 2) return showHelp(sender);
        var target = playerTargets.resolve(args[1]);
        if (target.isEmpty()) {
            locales().send(sender, "general.player-not-found", Map.of("player", args[1]));
            return true;
        }
        // The snapshot is loaded asynchronously; the reply is sent from the callback, not before
        // this method returns.
        plugin.profiles().loadSnapshot(target.get().playerId())
                .whenComplete((snapshot, throwable) -> runMain(() -> {
                    if (throwable != null) {
                        locales().send(sender, "general.operation-failed",
                                Map.of("reason", rootMessage(throwable)));
                        return;
                    }
                    sendInfo(sender, snapshot);
                }));
        return true;
    }

    private void sendInfo(CommandSender sender, PlayerCosmeticSnapshot snapshot) {
        // Only sizes are reported, not the cosmetic ids themselves.
        locales().send(sender, "command.info", Map.of(
                "owned", Integer.toString(snapshot.ownedCosmetics().size()),
                "limited", Integer.toString(snapshot.cosmeticExpirations().size()),
                "equipped", Integer.toString(snapshot.equippedCosmetics().size()),
                "weapons", Integer.toString(snapshot.selectedWeaponSkins().size())));
    }

    private boolean reload(CommandSender sender) {
        if (!sender.hasPermission("fotiacosmetic.command.reload")) {
            locales().send(sender, "general.no-permission");
            return true;
        }
        try {
            // Runs synchronously on the command thread; any exception is logged and reported, and
            // the command still counts as handled.
            plugin.reloadRuntimeContent();
            locales().send(sender, "general.reload-success");
        } catch (Exception exception) {
            plugin.getLogger().severe("重新加载配置失败：" + exception.getMessage());
            locales().send(sender, "general.reload-failed");
        }
        return true;
    }

    private void completeMutation(CommandSender sender, CompletableFuture<CosmeticOperationResult> future,
                                  String successKey, Map<String, String> placeholders) {
        future.whenComplete((result, throwable) -> runMain(() -> {
            if (throwable != null) {
                locales().send(sender, "general.operation-failed", Map.of("reason", rootMessage(throwable)));
                return;
            }
            // Each known status has its own message; a success uses the key and placeholders
            // chosen by the caller.
            switch (result.status()) {
                case SUCCESS -> locales().send(sender, successKey, placeholders);
                case ALREADY_OWNED -> locales().send(sender, "command.already-owned");
                case NOT_OWNED -> locales().send(sender, "command.not-owned");
                case NOT_SELECTED -> locales().send(sender, "command.not-selected");
                case CANCELLED -> locales().send(sender, "command.cancelled");
                case COSMETIC_NOT_FOUND -> locales().send(sender, "general.cosmetic-not-found",
                        Map.of("cosmetic", String.valueOf(result.cosmeticId())));
                case NOT_READY -> locales().send(sender, "general.not-ready");
                // Storage errors and any status added later that has no dedicated message; the
                // enum name is shown as the reason.
                default -> locales().send(sender, "general.operation-failed",
                        Map.of("reason", result.status().name()));
            }
        }));
    }

    private LocaleManager locales() {
        return plugin.content().locales();
    }

    private void runMain(Runnable action) {
        // Replies are dropped once the plugin is disabled, since Bukkit rejects scheduling tasks
        // for a disabled plugin.
        if (!plugin.isEnabled()) return;
        // Runs inline when already on the main thread and otherwise schedules the action for the
        // next tick.
        if (Bukkit.isPrimaryThread()) action.run();
        else Bukkit.getScheduler().runTask(plugin, action);
    }

    private String rootMessage(Throwable throwable) {
        Throwable current = throwable;
        while (current.getCause() != null) current = current.getCause();
        // Falls back to the exception's simple class name when the root cause has no message.
        return current.getMessage() == null ? current.getClass().getSimpleName() : current.getMessage();
    }

    @Override
    public @NotNull List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command,
                                               @NotNull String alias, @NotNull String[] args) {
        if (args.length == 1) {
            // help and open are always suggested; the other subcommands appear only when the
            // sender holds the matching permission.
            List<String> commands = new ArrayList<>(List.of("help", "open"));
            addIfPermitted(commands, sender, "fotiacosmetic.command.grant", "grant");
            addIfPermitted(commands, sender, "fotiacosmetic.command.revoke", "revoke");
            addIfPermitted(commands, sender, "fotiacosmetic.command.equip", "equip");
            addIfPermitted(commands, sender, "fotiacosmetic.command.unequip", "unequip");
            addIfPermitted(commands, sender, "fotiacosmetic.command.info", "info");
            addIfPermitted(commands, sender, "fotiacosmetic.command.reload", "reload");
            return filter(commands, args[0]);
        }
        // The second argument is a player name from the online list, plus "*" for grant; offline
        // names are not suggested.
        if (args.length == 2 && List.of("open", "grant", "revoke", "equip", "unequip", "info")
                .contains(args[0].toLowerCase(Locale.ROOT))) {
            List<String> players = new ArrayList<>(Bukkit.getOnlinePlayers().stream().map(Player::getName).toList());
            if (args[0].equalsIgnoreCase("grant")) players.add("*");
            return filter(players, args[1]);
        }
        String subcommand = args[0].toLowerCase(Locale.ROOT);
        // The third argument is the target category, and unequip needs it just like the cosmetic
        // subcommands.
        if (args.length == 3 && List.of("grant", "revoke", "equip", "unequip").contains(subcommand)) {
            return filter(List.of("slot", "weapon"), args[2]);
        }
        if (args.length == 4 && List.of("grant", "revoke", "equip", "unequip").contains(subcommand)) {
            return filter(targetTypes(args[2]), args[3]);
        }
        // The fifth argument lists catalog ids for the chosen target; unequip takes no cosmetic,
        // so it is excluded.
        if (args.length == 5 && List.of("grant", "revoke", "equip").contains(subcommand)) {
            return filter(cosmeticIds(args[2], args[3]), args[4]);
        }
        if (args.length == 6 && subcommand.equals("grant")) {
            // Sample durations only; any value GrantDeadlineParser accepts works.
            return filter(List.of("permanent", "1h", "1d", "7d", "30d"), args[5]);
        }
        return List.of();
    }

    private List<String> targetTypes(String category) {
        if (category.equalsIgnoreCase("slot")) {
            return Arrays.stream(CosmeticSlot.values())
                    .map(slot -> slot.name().toLowerCase(Locale.ROOT)).toList();
        }
        if (category.equalsIgnoreCase("weapon")) {
            return Arrays.stream(WeaponType.values())
                    .map(type -> type.name().toLowerCase(Locale.ROOT)).toList();
        }
        return List.of();
    }

    private List<String> cosmeticIds(String category, String type) {
        try {
            // An unknown category or type throws here and yields no suggestions instead of an
            // error.
            var target = CommandCosmeticTarget.parse(category, type);
            return plugin.content().catalog().forTarget(target.target()).stream()
                    .map(CosmeticDefinition::id).toList();
        } catch (IllegalArgumentException exception) {
            return List.of();
        }
    }

    private void addIfPermitted(List<String> target, CommandSender sender, String permission, String value) {
        if (sender.hasPermission(permission)) target.add(value);
    }

    private List<String> filter(Collection<String> values, String prefix) {
        // Case-insensitive prefix match with sorted output; for example "Gr" matches "grant" but
        // not "revoke".
        String normalized = prefix.toLowerCase(Locale.ROOT);
        return values.stream()
                .filter(value -> value.toLowerCase(Locale.ROOT).startsWith(normalized))
                .sorted().toList();
    }
}
