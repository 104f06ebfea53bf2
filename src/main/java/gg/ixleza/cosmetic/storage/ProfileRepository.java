/*
 * Asynchronous storage contract for profiles covering setup, per-player load and save, listing
 * stored player ids, and shutdown, each returning a future.
 */
package gg.ixleza.cosmetic.storage;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public interface ProfileRepository {
    CompletableFuture<Void> initialize();

    CompletableFuture<ProfileData> load(UUID playerId);

    CompletableFuture<Void> save(ProfileData profile);

    CompletableFuture<Set<UUID>> knownPlayerIds();

    CompletableFuture<Void> close();
}
