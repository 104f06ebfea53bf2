/*
 * Lists the seven slots a cosmetic can occupy; SlotTarget wraps one of them.
 */
package gg.ixleza.cosmetic.api.model;

/** 时装可以占用的槽位。 */
public enum CosmeticSlot {
    HEAD,
    CHEST,
    LEGS,
    FEET,
    BACK,
    OFF_HAND,
    BALLOON
}
