// Stand-in for the Paper API: a small working replacement written for IxlezaCosmetic, not the real library.
package org.bukkit.event;

/** Each event class keeps one; the stand-in's plugin manager finds handlers by the event's class. */
public class HandlerList {
}
