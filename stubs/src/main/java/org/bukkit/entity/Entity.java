// Stand-in for the Bukkit API, which no registry reached here serves (see README.md).
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

public interface Entity extends CommandSender {

    Location getLocation();

    World getWorld();

    EntityType getType();

    UUID getUniqueId();

    boolean teleport(Location location);

    void remove();

    boolean isDead();

    void setGravity(boolean gravity);

    void setInvulnerable(boolean flag);

    void setCustomNameVisible(boolean flag);

    void setCustomName(String name);

    String getCustomName();
}
