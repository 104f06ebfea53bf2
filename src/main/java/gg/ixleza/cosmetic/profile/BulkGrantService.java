/*
 * Grants one cosmetic to every stored player and to any extra players the caller names, optionally
 * until an expiry time. It reports how many grants changed something, were already owned or
 * failed. grant first waits for the stored player ids and merges them with the seed ids, then
 * starts up to four workers that share one cursor. Each worker grants to the next unclaimed player
 * and chains onto itself until the list runs out. The returned future completes with the tally
 * once all workers have finished.
 */
package gg.ixleza.cosmetic.profile;

import gg.ixleza.cosmetic.api.model.CosmeticOperationResult;
import gg.ixleza.cosmetic.api.model.OperationStatus;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

public final class BulkGrantService {
    private static final int MAX_CONCURRENCY = 4;

    private final ProfileManager profiles;
    private final ProfileMutationService mutations;

    public BulkGrantService(ProfileManager profiles, ProfileMutationService mutations) {
        this.profiles = profiles;
        this.mutations = mutations;
    }

    public CompletableFuture<Result> grant(Collection<UUID> seedPlayers, String cosmeticId, Instant expiresAt) {
        return profiles.knownPlayerIds().thenCompose(storedPlayers -> {
            Set<UUID> players = new HashSet<>(seedPlayers);
            players.addAll(storedPlayers);
            var playerIds = List.copyOf(players);
            var outcomes = Collections.synchronizedList(new ArrayList<Outcome>());
            var cursor = new AtomicInteger();
            // With no players this is zero, so allOf of an empty array completes at once and every
            // count is zero; with ten players, four workers share indices 0 to 9.
            var workers = Math.min(MAX_CONCURRENCY, playerIds.size());
            CompletableFuture<?>[] operations = new CompletableFuture[workers];
            for (var i = 0; i < workers; i++) {
                operations[i] = runWorker(playerIds, cursor, cosmeticId, expiresAt, outcomes);
            }
            return CompletableFuture.allOf(operations).thenApply(ignored -> summarize(playerIds.size(), outcomes));
        });
    }

    private CompletableFuture<Void> runWorker(List<UUID> playerIds, AtomicInteger cursor, String cosmeticId,
                                              Instant expiresAt, List<Outcome> outcomes) {
        // getAndIncrement gives each index to exactly one worker; a worker that draws an index
        // past the end completes and stops.
        var index = cursor.getAndIncrement();
        if (index >= playerIds.size()) {
            return CompletableFuture.completedFuture(null);
        }
        // handle turns both a result and a failure into an Outcome, so one failing player stops
        // neither the worker nor the batch, and the next grant starts only after this one
        // finished.
        return grantOne(playerIds.get(index), cosmeticId, expiresAt)
                .handle(Outcome::new)
                .thenCompose(outcome -> {
                    // Workers can complete on different threads, hence the synchronized list.
                    outcomes.add(outcome);
                    return runWorker(playerIds, cursor, cosmeticId, expiresAt, outcomes);
                });
    }

    private CompletableFuture<CosmeticOperationResult> grantOne(UUID playerId, String cosmeticId, Instant expiresAt) {
        // A null expiry means a grant with no end time.
        return expiresAt == null ? mutations.grant(playerId, cosmeticId) : mutations.grantUntil(playerId, cosmeticId, expiresAt);
    }

    private Result summarize(int total, List<Outcome> outcomes) {
        var updated = 0;
        var unchanged = 0;
        var failed = 0;
        for (var outcome : outcomes) {
            // A thrown error or a missing result counts as failed; each processed player lands in
            // exactly one count, so updated plus unchanged plus failed equals total.
            if (outcome.throwable() != null || outcome.result() == null) {
                failed++;
            } else if (outcome.result().successful()) {
                updated++;
            } else if (outcome.result().status() == OperationStatus.ALREADY_OWNED) {
                unchanged++;
            } else {
                failed++;
            }
        }
        return new Result(total, updated, unchanged, failed);
    }

    public record Result(int total, int updated, int unchanged, int failed) {
    }

    private record Outcome(CosmeticOperationResult result, Throwable throwable) {
    }
}
