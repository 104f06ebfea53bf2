/*
 * Indexes validated definitions by id in sortOrder-then-id order and precomputes their views once.
 * Id lookups are case-insensitive; forTarget filters by target equality and keeps the same order.
 */
package gg.ixleza.cosmetic.catalog;

import gg.ixleza.cosmetic.api.model.CosmeticTarget;
import gg.ixleza.cosmetic.api.model.CosmeticView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/** 只读的全局时装目录。 */
public final class CosmeticCatalog {
    private final Map<String, CosmeticDefinition> definitions;
    private final List<CosmeticView> views;

    public CosmeticCatalog(Collection<CosmeticDefinition> definitions) {
        LinkedHashMap<String, CosmeticDefinition> byId = new LinkedHashMap<>();
        // Example: (sortOrder 0, b), (0, a), (-1, z) are stored as z, a, b.
        definitions.stream()
                .sorted(Comparator.comparingInt(CosmeticDefinition::sortOrder)
                        .thenComparing(CosmeticDefinition::id))
                .forEach(definition -> {
                    // A duplicate id rejects the whole collection instead of keeping the first
                    // one.
                    if (byId.putIfAbsent(definition.id(), definition) != null) {
                        throw new IllegalArgumentException("重复的时装 id：" + definition.id());
                    }
                });
        this.definitions = Collections.unmodifiableMap(new LinkedHashMap<>(byId));
        // Views are built from the same ordered map, so views() lists them in catalog order.
        this.views = byId.values().stream().map(CosmeticDefinition::view).toList();
    }

    public Optional<CosmeticDefinition> find(String id) {
        if (id == null) {
            return Optional.empty();
        }
        // Input is lowercased to match the stored lowercase ids, so Hat finds hat; null gives
        // empty.
        return Optional.ofNullable(definitions.get(id.toLowerCase(Locale.ROOT)));
    }

    public Collection<CosmeticDefinition> definitions() {
        return definitions.values();
    }

    public List<CosmeticView> views() {
        return views;
    }

    public List<CosmeticDefinition> forTarget(CosmeticTarget target) {
        ArrayList<CosmeticDefinition> matches = new ArrayList<>();
        for (CosmeticDefinition definition : definitions.values()) {
            // Record equality means any target with the same slot or weapon type matches.
            if (definition.target().equals(target)) {
                matches.add(definition);
            }
        }
        return List.copyOf(matches);
    }
}
