/*
 * Kinds of selection change carried by both selection events.
 */
package gg.ixleza.cosmetic.api.event;

public enum SelectionAction {
    EQUIP,
    UNEQUIP,
    SELECT_WEAPON,
    CLEAR_WEAPON
}
