// Stand-in for the Bukkit API, which no registry reached here serves (see README.md).
package org.bukkit.entity;

public interface LivingEntity extends Entity {

    void setCanPickupItems(boolean pickup);
}
