// Stand-in for the Paper API: a small working replacement written for IxlezaCosmetic, not the real library.
package org.bukkit;

public interface Tag<T extends Keyed> extends Keyed {
    boolean isTagged(T item);
}
