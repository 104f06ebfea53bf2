package gg.ixleza.cosmetic.util;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Runs work on the server's main thread: at once when already there, otherwise on the next tick.
 * A throwing action completes the returned future exceptionally.
 */
public final class MainThreadExecutor {
    private final Plugin plugin;

    public MainThreadExecutor(Plugin plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    public CompletableFuture<Void> run(Runnable action) {
        return supply(() -> {
            action.run();
            return null;
        });
    }

    public <T> CompletableFuture<T> supply(Supplier<T> action) {
        CompletableFuture<T> future = new CompletableFuture<>();
        Runnable task = () -> {
            try {
                future.complete(action.get());
            } catch (Throwable throwable) {
                future.completeExceptionally(throwable);
            }
        };
        if (Bukkit.isPrimaryThread()) {
            task.run();
        } else {
            Bukkit.getScheduler().runTask(plugin, task);
        }
        return future;
    }
}
