// Stand-in for the Bukkit API, which no registry reached here serves (see README.md).
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitTask {

    int getTaskId();

    Plugin getOwner();

    boolean isCancelled();

    void cancel();
}
