// Stand-in for the Paper API: a small working replacement written for IxlezaCosmetic, not the real library.
package io.papermc.paper.datacomponent;

import org.bukkit.Keyed;

public interface DataComponentType extends Keyed {
    interface Valued<T> extends DataComponentType {
    }

    interface NonValued extends DataComponentType {
    }
}
