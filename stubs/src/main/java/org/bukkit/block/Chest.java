// Stand-in for the Bukkit API, which no registry reached here serves (see README.md).
package org.bukkit.block;

import org.bukkit.inventory.Inventory;

public interface Chest extends BlockState {

    Inventory getInventory();
}
