/*
 * Checks that SerialOperationQueue starts the operations for one key in submission order. Each
 * operation waits until the previous one's future settles, even when that operation fails or
 * throws, while different keys do not wait on each other. Each operation records its start and
 * completes only when the test completes its future. This lets every step be driven synchronously
 * on the test thread without sleeps or extra threads.
 */
package gg.ixleza.cosmetic.util;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import static org.junit.jupiter.api.Assertions.*;

class SerialOperationQueueTest {
    private final SerialOperationQueue<String> queue = new SerialOperationQueue<>();
    /**
     * Names of operations in the order the queue invoked their suppliers.
     */
    private final List<String> started = new ArrayList<>();

    /** Value of an already completed future; fails instead of blocking if it is still pending. */
    private static <T> T done(CompletableFuture<T> future) {
        assertTrue(future.isDone(), "operation has not completed");
        return future.join();
    }

    /** An operation that records its start and completes only when the returned future does. */
    private Supplier<CompletableFuture<String>> op(String name, CompletableFuture<String> completion) {
        return () -> {
            started.add(name);
            return completion;
        };
    }

    @Test
    void sameKeyRunsOneAfterAnother() {
        var f1 = new CompletableFuture<String>();
        var f2 = new CompletableFuture<String>();
        var r1 = queue.submit("k", op("a", f1));
        var r2 = queue.submit("k", op("b", f2));
        // Its future is already complete, yet it must not start before b settles.
        var r3 = queue.submit("k", op("c", CompletableFuture.completedFuture("c")));
        assertEquals(List.of("a"), started);

        // The test expects b to start on this thread before complete returns, so started can be
        // checked right away.
        f1.complete("a");
        assertEquals("a", done(r1));
        // The third waits for the second, not just the first.
        assertEquals(List.of("a", "b"), started);
        assertFalse(r3.isDone());

        f2.complete("b");
        assertEquals("b", done(r2));
        assertEquals("c", done(r3));
        assertEquals(List.of("a", "b", "c"), started);
    }

    @Test
    void failureOfPreviousStillStartsTheNext() {
        var f1 = new CompletableFuture<String>();
        var r1 = queue.submit("k", op("a", f1));
        var r2 = queue.submit("k", op("b", CompletableFuture.completedFuture("b")));
        assertEquals(List.of("a"), started);

        // An exceptional completion still hands the key to the next operation; r1 carries the
        // failure.
        f1.completeExceptionally(new IllegalStateException("boom"));
        assertTrue(r1.isCompletedExceptionally());
        assertEquals("b", done(r2));
    }

    @Test
    void operationThrowingBeforeReturningAFutureDoesNotBlockTheKey() {
        // The supplier throws instead of returning a future; submit must still return, with an
        // exceptionally completed result.
        CompletableFuture<String> r1 = queue.submit("k", () -> {
            throw new IllegalStateException("boom");
        });
        assertTrue(r1.isCompletedExceptionally());
        assertEquals("b", done(queue.submit("k", op("b", CompletableFuture.completedFuture("b")))));
    }

    @Test
    void differentKeysRunAtTheSameTime() {
        var blocked = new CompletableFuture<String>();
        // blocked is never completed, so b starting at once shows that keys are independent.
        queue.submit("a", op("a", blocked));
        var other = queue.submit("b", op("b", CompletableFuture.completedFuture("b")));
        assertEquals(List.of("a", "b"), started);
        assertEquals("b", done(other));
    }
}
