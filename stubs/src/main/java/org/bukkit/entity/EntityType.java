// Stand-in for the Bukkit API, which no registry reached here serves (see README.md).
package org.bukkit.entity;

public enum EntityType {
    DROPPED_ITEM, ARMOR_STAND, PLAYER
}
