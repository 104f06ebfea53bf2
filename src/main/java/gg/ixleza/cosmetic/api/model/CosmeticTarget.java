/*
 * Sealed to exactly SlotTarget and WeaponTarget, whose key() each returns a prefixed lowercase
 * string.
 */
package gg.ixleza.cosmetic.api.model;

/** 时装渲染所依附的目标。 */
public sealed interface CosmeticTarget permits SlotTarget, WeaponTarget {
    String key();
}
