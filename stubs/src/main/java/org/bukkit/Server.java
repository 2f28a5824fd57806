// Stand-in for the Bukkit API, which no registry reached here serves (see README.md).
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {

    PluginManager getPluginManager();

    ServicesManager getServicesManager();

    BukkitScheduler getScheduler();

    Collection<? extends Player> getOnlinePlayers();

    World getWorld(String name);

    OfflinePlayer getOfflinePlayer(UUID id);

    PluginCommand getPluginCommand(String name);
}
