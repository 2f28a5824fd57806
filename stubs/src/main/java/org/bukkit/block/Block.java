// Stand-in for the Bukkit API, which no registry reached here serves (see README.md).
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public interface Block {

    Material getType();

    void setType(Material type);

    BlockState getState();

    Location getLocation();

    World getWorld();

    int getX();

    int getY();

    int getZ();
}
