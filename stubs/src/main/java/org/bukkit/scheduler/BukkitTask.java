// Stand-in for the Paper API: a small working replacement written for IxlezaCosmetic, not the real library.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitTask {
    int getTaskId();

    Plugin getOwner();

    boolean isCancelled();

    void cancel();
}
