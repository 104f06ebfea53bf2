/*
 * Kinds of ownership change carried by both ownership events.
 */
package gg.ixleza.cosmetic.api.event;

public enum OwnershipAction {
    GRANT,
    REVOKE,
    EXPIRE
}
