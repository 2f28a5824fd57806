// Stand-in for the Bukkit API, which no registry reached here serves (see README.md).
package org.bukkit;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public interface World {

    String getName();

    Block getBlockAt(int x, int y, int z);

    Location getSpawnLocation();

    List<Entity> getEntities();

    Item dropItemNaturally(Location location, ItemStack item);

    Entity spawnEntity(Location location, EntityType type);
}
