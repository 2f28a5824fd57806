// Stand-in for the Bukkit API, which no registry reached here serves (see README.md).
package org.bukkit.event;

public abstract class Event {

    public String getEventName() {
        return getClass().getSimpleName();
    }
}
