/*
 * Answers which RenderMode applies to a cosmetic slot or weapon type on a given server and world.
 * It builds the answer from a global layer, optional per-server layers and optional per-world
 * layers inside each server. Lookups go from global to server to world, and each more specific
 * layer overrides only the entries it defines. The mayUseActual methods instead ask whether ACTUAL
 * appears in any layer at all. Server ids are lower-cased here and world names in ServerPolicy, so
 * lookups ignore case.
 */
package gg.ixleza.cosmetic.policy;

import gg.ixleza.cosmetic.api.model.CosmeticSlot;
import gg.ixleza.cosmetic.api.model.RenderMode;
import gg.ixleza.cosmetic.api.model.WeaponType;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class DisplayPolicy {
    private final PolicyLayer global;
    private final Map<String, ServerPolicy> servers;

    public DisplayPolicy(PolicyLayer global, Map<String, ServerPolicy> servers) {
        this.global = global;
        var normalized = new LinkedHashMap<String, ServerPolicy>();
        // Ids are lower-cased with Locale.ROOT so lookups match regardless of case; if two ids
        // differ only in case, the later one in the given map's iteration order wins, and
        // Map.copyOf then makes the result immutable.
        servers.forEach((id, policy) -> normalized.put(id.toLowerCase(Locale.ROOT), policy));
        this.servers = Map.copyOf(normalized);
    }

    public RenderMode mode(String serverId, String worldName, CosmeticSlot slot) {
        // Starts from the global value, which DisplayPolicyLoader guarantees for every slot.
        // Example: global VIRTUAL, server ACTUAL and world HIDDEN gives HIDDEN; a world with no
        // entry for the slot gives ACTUAL; an unknown server gives VIRTUAL.
        var resolved = global.slots().get(slot);
        var server = servers.get(normalize(serverId));
        if (server == null) {
            return resolved;
        }
        resolved = server.layer().slots().getOrDefault(slot, resolved);
        var world = server.worlds().get(normalize(worldName));
        return world == null ? resolved : world.slots().getOrDefault(slot, resolved);
    }

    public RenderMode weaponMode(String serverId, String worldName, WeaponType weaponType) {
        var resolved = global.weapons().get(weaponType);
        var server = servers.get(normalize(serverId));
        if (server == null) {
            return resolved;
        }
        resolved = server.layer().weapons().getOrDefault(weaponType, resolved);
        var world = server.worlds().get(normalize(worldName));
        return world == null ? resolved : world.weapons().getOrDefault(weaponType, resolved);
    }

    /**
     * True when any layer, whether global, any server or any world, sets this slot to ACTUAL,
     * whichever server or world is active; ACTUAL in a single world of a single server is enough.
     */
    public boolean mayUseActual(CosmeticSlot slot) {
        if (global.slots().get(slot) == RenderMode.ACTUAL) {
            return true;
        }
        for (var server : servers.values()) {
            if (server.layer().slots().get(slot) == RenderMode.ACTUAL) {
                return true;
            }
            for (var world : server.worlds().values()) {
                if (world.slots().get(slot) == RenderMode.ACTUAL) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same scan as the slot overload, over the weapon maps instead.
     */
    public boolean mayUseActual(WeaponType weaponType) {
        if (global.weapons().get(weaponType) == RenderMode.ACTUAL) {
            return true;
        }
        for (var server : servers.values()) {
            if (server.layer().weapons().get(weaponType) == RenderMode.ACTUAL) {
                return true;
            }
            for (var world : server.worlds().values()) {
                if (world.weapons().get(weaponType) == RenderMode.ACTUAL) {
                    return true;
                }
            }
        }
        return false;
    }

    public PolicyLayer global() {
        return global;
    }

    /**
     * A null id is mapped to the empty string rather than passed to toLowerCase.
     */
    private String normalize(String input) {
        return input == null ? "" : input.toLowerCase(Locale.ROOT);
    }
}
