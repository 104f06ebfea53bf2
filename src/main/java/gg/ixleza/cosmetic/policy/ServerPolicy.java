/*
 * Pairs a server's own layer with its per-world layers, keyed by world name lower-cased with
 * Locale.ROOT so that DisplayPolicy's normalized lookups find them.
 */
package gg.ixleza.cosmetic.policy;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public record ServerPolicy(PolicyLayer layer, Map<String, PolicyLayer> worlds) {
    public ServerPolicy {
        var normalized = new LinkedHashMap<String, PolicyLayer>();
        worlds.forEach((worldName, worldPolicy) -> normalized.put(worldName.toLowerCase(Locale.ROOT), worldPolicy));
        worlds = Map.copyOf(normalized);
    }
}
