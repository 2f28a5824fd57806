// Stand-in for the Bukkit API, which no registry reached here serves (see README.md).
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;

public interface BlockState {

    Block getBlock();

    Material getType();

    Location getLocation();
}
