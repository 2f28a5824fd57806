// Stand-in for the Bukkit API, which no registry reached here serves (see README.md).
package org.bukkit.entity;

public interface ArmorStand extends LivingEntity {

    void setVisible(boolean visible);

    void setMarker(boolean marker);
}
