/*
 * Turns the raw word array of a management subcommand into typed inputs. args[0] is the subcommand
 * word and is not read. Index 1 is the player, and indexes 2 and 3 are the category and type for
 * CommandCosmeticTarget.parse. A wrong argument count throws before any parsing.
 */
package gg.ixleza.cosmetic.command;

public final class CommandMutationArguments {
    private CommandMutationArguments() {
    }

    /**
     * Example: ["grant", "p1", "slot", "helmet", "hat1"] gives player "p1", the head slot and
     * cosmetic "hat1", with option null. A sixth word becomes the option.
     */
    public static CosmeticInput parseGrant(String[] args) {
        if (args.length != 5 && args.length != 6) {
            throw new IllegalArgumentException("grant 参数数量无效");
        }
        return new CosmeticInput(
                args[1],
                CommandCosmeticTarget.parse(args[2], args[3]),
                args[4],
                args.length == 6 ? args[5] : null
        );
    }

    /**
     * Takes exactly five words, like grant but with no option.
     */
    public static CosmeticInput parseWithCosmetic(String[] args) {
        if (args.length != 5) {
            throw new IllegalArgumentException("时装管理参数数量无效");
        }
        return new CosmeticInput(args[1], CommandCosmeticTarget.parse(args[2], args[3]), args[4], null);
    }

    /**
     * Takes exactly four words: no cosmetic id, just a player and a target.
     */
    public static TargetInput parseTarget(String[] args) {
        if (args.length != 4) {
            throw new IllegalArgumentException("目标管理参数数量无效");
        }
        return new TargetInput(args[1], CommandCosmeticTarget.parse(args[2], args[3]));
    }

    public record CosmeticInput(
            String player,
            CommandCosmeticTarget target,
            String cosmeticId,
            String option
    ) {
    }

    public record TargetInput(
            String player,
            CommandCosmeticTarget target
    ) {
    }
}
