package gg.ixleza.cosmetic.util;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * Runs the operations of one key one after another; different keys run independently. The next
 * operation starts once the previous one has completed, normally or not, and an idle key is
 * forgotten.
 */
public final class SerialOperationQueue<K> {
    private final ConcurrentHashMap<K, CompletableFuture<?>> tails = new ConcurrentHashMap<>();

    public <T> CompletableFuture<T> submit(K key, Supplier<CompletableFuture<T>> operation) {
        CompletableFuture<T> result = new CompletableFuture<>();
        CompletableFuture<?> previous = tails.put(key, result);
        Runnable start = () -> {
            try {
                operation.get().whenComplete((value, throwable) -> {
                    if (throwable != null) {
                        result.completeExceptionally(throwable);
                    } else {
                        result.complete(value);
                    }
                });
            } catch (Throwable throwable) {
                result.completeExceptionally(throwable);
            }
        };
        if (previous == null) {
            start.run();
        } else {
            previous.whenComplete((ignoredValue, ignoredThrowable) -> start.run());
        }
        // The key is dropped only if no later operation has queued behind this one.
        result.whenComplete((ignoredValue, ignoredThrowable) -> tails.remove(key, result));
        return result;
    }
}
