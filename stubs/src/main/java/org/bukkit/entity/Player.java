// Stand-in for the Bukkit API, which no registry reached here serves (see README.md).
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.PlayerInventory;

public interface Player extends LivingEntity, OfflinePlayer {

    PlayerInventory getInventory();
}
