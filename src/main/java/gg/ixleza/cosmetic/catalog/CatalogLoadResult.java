/*
 * Couples a built catalog with an unmodifiable copy of the per-entry load errors.
 */
package gg.ixleza.cosmetic.catalog;

import java.util.List;

public record CatalogLoadResult(CosmeticCatalog catalog, List<String> errors) {
    public CatalogLoadResult {
        errors = List.copyOf(errors);
    }
}
