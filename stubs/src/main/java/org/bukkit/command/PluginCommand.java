// Stand-in for the Paper API: a small working replacement written for IxlezaCosmetic, not the real library.
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

/** A command declared in plugin.yml; runs its executor and offers its tab completions. */
public final class PluginCommand extends Command {
    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owner = owner;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        // Unlike Bukkit, no permission test; a disabled owner returns false instead of throwing.
        if (!owner.isEnabled() || executor == null) {
            return false;
        }
        return executor.onCommand(sender, this, label, args);
    }

    public List<String> tabComplete(CommandSender sender, String label, String[] args) {
        if (!owner.isEnabled() || completer == null) {
            return List.of();
        }
        List<String> result = completer.onTabComplete(sender, this, label, args);
        return result == null ? List.of() : result;
    }
}
