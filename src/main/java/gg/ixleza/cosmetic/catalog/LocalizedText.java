/*
 * Holds per-locale item names and lore lines and picks the best match for a viewer. Both lookups
 * walk the locale candidates that LocaleMatcher gives for the requested and default locales. They
 * return the first hit, then fall back to the entry stored under the key "default".
 */
package gg.ixleza.cosmetic.catalog;

import gg.ixleza.cosmetic.locale.LocaleMatcher;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public record LocalizedText(Map<String, String> names, Map<String, List<String>> lore) {
    public static final LocalizedText EMPTY = new LocalizedText(Map.of(), Map.of());

    /**
     * The maps and each lore list are copied into immutable collections, so later changes to the
     * caller's maps do not affect this text. Null keys, values or lines are rejected by the copy
     * calls.
     */
    public LocalizedText {
        names = Map.copyOf(new LinkedHashMap<>(names));
        LinkedHashMap<String, List<String>> loreCopy = new LinkedHashMap<>();
        lore.forEach((locale, lines) -> loreCopy.put(locale, List.copyOf(lines)));
        lore = Map.copyOf(loreCopy);
    }

    public Optional<String> name(String requestedLocale, String defaultLocale) {
        for (String candidate : LocaleMatcher.candidates(requestedLocale, defaultLocale)) {
            String value = names.get(candidate);
            if (value != null) {
                return Optional.of(value);
            }
        }
        // When neither the candidates nor "default" match, the result is empty rather than null.
        return Optional.ofNullable(names.get("default"));
    }

    public List<String> lore(String requestedLocale, String defaultLocale) {
        for (String candidate : LocaleMatcher.candidates(requestedLocale, defaultLocale)) {
            List<String> value = lore.get(candidate);
            if (value != null) {
                return value;
            }
        }
        // With no match, the result is an empty list, so callers can iterate it without a check.
        return lore.getOrDefault("default", List.of());
    }
}
