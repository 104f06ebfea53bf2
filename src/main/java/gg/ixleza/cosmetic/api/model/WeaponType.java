/*
 * The nine weapon families; each has a default material set in CatalogLoader.
 */
package gg.ixleza.cosmetic.api.model;

/** 武器皮肤可依附的武器族群。 */
public enum WeaponType {
    SWORD,
    BOW,
    AXE,
    PICKAXE,
    CROSSBOW,
    MACE,
    SPEAR,
    TRIDENT,
    SHIELD
}
