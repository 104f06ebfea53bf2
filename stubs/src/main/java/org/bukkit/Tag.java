// Stand-in for the Paper API: a small working replacement written for IxlezaCosmetic, not the real library.
package org.bukkit;

import java.util.Set;

public interface Tag<T extends Keyed> extends Keyed {
    boolean isTagged(T item);

    Set<T> getValues();
}
