// Stand-in for the Bukkit API, which no registry reached here serves (see README.md).
package org.bukkit.command;

public interface CommandExecutor {

    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
