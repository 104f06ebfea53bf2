/*
 * Three display modes for a cosmetic: ACTUAL, VIRTUAL and HIDDEN.
 */
package gg.ixleza.cosmetic.api.model;

/** 时装的表现形式。 */
public enum RenderMode {
    ACTUAL,
    VIRTUAL,
    HIDDEN
}
