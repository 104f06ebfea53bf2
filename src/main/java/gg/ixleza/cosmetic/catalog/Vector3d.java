package gg.ixleza.cosmetic.catalog;

/** An offset in blocks, as written in the cosmetics files. */
public record Vector3d(double x, double y, double z) {
}
