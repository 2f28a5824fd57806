// Stand-in for the Bukkit API, which no registry reached here serves (see README.md).
package org.bukkit.event;

public interface Listener {
}
