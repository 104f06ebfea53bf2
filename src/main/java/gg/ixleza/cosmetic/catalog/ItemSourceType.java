/*
 * Lists the origins an ItemSpec can name: VANILLA or CRAFTENGINE.
 */
package gg.ixleza.cosmetic.catalog;

public enum ItemSourceType {
    VANILLA,
    CRAFTENGINE
}
