/*
 * Serves the /graves command, reading the plugin's per-player grave lists, its location-to-owner
 * map and its location-to-creation-time map to report on graves and act on them. onCommand
 * dispatches on the first argument: reload is handled before the sender has to be a player, then
 * the bare command, tp, list, public, help, info, remove and clean are tried in turn, and anything
 * else falls through to the help text. Grave numbers shown to a player are one-based positions in
 * that player's own list, and tp, info and remove convert them back to zero-based indexes into the
 * same list. Teleporting charges the player before moving them and refunds the charge if no free
 * spot is found.
 */
package com.raltanex.gravelootz;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Every path through onCommand returns true, so Bukkit never prints the command's registered usage
 * text.
 */
public class GravesCommand implements CommandExecutor {

    /**
     * Source of all grave state, config values and economy calls; set once by the constructor.
     */
    private final GraveLootZ plugin;

    public GravesCommand(GraveLootZ plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Handle reload command first (can be used by console)
        if (args.length > 0 && args[0].equalsIgnoreCase("reload")) {
            // Reload needs gravelootz.admin even from the console; a denied sender gets a message
            // and the method still returns true.
            if (!sender.hasPermission("gravelootz.admin")) {
                sender.sendMessage(ChatColor.RED + "You don't have permission to reload the plugin!");
                return true;
            }
            
            // Each branch below reads its limits through getConfig().getInt on every call, so
            // values changed by a reload take effect on the next command.
            plugin.reloadPluginConfig();
            sender.sendMessage(ChatColor.GREEN + "GraveLootZ configuration reloaded successfully!");
            return true;
        }
        
        // For all other commands, require player
        if (!(sender instanceof Player player)) {
            // Non-player senders stop here, and the pattern variable binds the cast sender as
            // player for every later branch.
            sender.sendMessage(ChatColor.RED + "This command can only be used by players!");
            return true;
        }

        // The UUID keys the plugin's per-player grave map and is compared against its
        // online-player set.
        UUID playerUUID = player.getUniqueId();

        // No args - list player's graves
        if (args.length == 0) {
            // The lookup can return null for a player with no entry, so null and an empty list
            // both count as having no graves.
            List<Location> playerGraves = plugin.getPlayerGraves().get(playerUUID);

            if (playerGraves == null || playerGraves.isEmpty()) {
                player.sendMessage(ChatColor.YELLOW + "You don't have any active graves.");
                return true;
            }

            player.sendMessage(ChatColor.GOLD + "Your graves (" + playerGraves.size() + "):");
            
            // Numbering starts at 1 to match what /graves tp expects; tp subtracts 1 and indexes
            // the same list, so the printed numbers hold only while that list keeps its order.
            int i = 1;
            for (Location graveLoc : playerGraves) {
                // Get time information
                String timeInfo = "";
                // A grave with no recorded creation time gets no status label at all.
                if (plugin.getGraveTimes().containsKey(graveLoc)) {
                    long createTime = plugin.getGraveTimes().get(graveLoc);
                    long currentTime = System.currentTimeMillis();
                    // toMinutes truncates, so a grave created 12 minutes 50 seconds ago counts as
                    // 12 minutes old.
                    long ageMinutes = TimeUnit.MILLISECONDS.toMinutes(currentTime - createTime);
                    
                    // Check if timer is paused
                    boolean isTimerPaused = plugin.isPauseTimerOffline() && !plugin.getOnlinePlayers().contains(playerUUID);
                    
                    // Paused depends on the pause setting and on whether this player's UUID is in
                    // the plugin's online-player set; while paused, no remaining time is shown.
                    if (isTimerPaused) {
                        timeInfo = ChatColor.BLUE + " [PAUSED]";
                    } else {
                        // Expiration is in minutes and defaults to 30; a value of 0 or less shows
                        // no label. Example: age 12 with expiration 30 gives remainingMinutes 18
                        // and "[18m left]", while an age of 30 or more gives 0 or less and
                        // "[EXPIRED]".
                        int expirationTime = plugin.getConfig().getInt("grave-expiration-time", 30);
                        if (expirationTime > 0) {
                            long remainingMinutes = expirationTime - ageMinutes;
                            if (remainingMinutes > 0) {
                                timeInfo = ChatColor.GREEN + " [" + remainingMinutes + "m left]";
                            } else {
                                timeInfo = ChatColor.RED + " [EXPIRED]";
                            }
                        }
                    }
                }
                
                player.sendMessage(ChatColor.YELLOW + "[" + i + "] " + ChatColor.WHITE 
                    + "X: " + graveLoc.getBlockX() 
                    + ", Y: " + graveLoc.getBlockY() 
                    + ", Z: " + graveLoc.getBlockZ() 
                    + ChatColor.GRAY + " (in " + graveLoc.getWorld().getName() + ")"
                    + timeInfo);
                i++;
            }

            // The cost is appended whenever economy is enabled, even at 0, whereas the help text
            // requires a positive cost.
            String tpCommand = "/graves tp <number>";
            if (plugin.hasEconomy()) {
                tpCommand += " (Cost: $" + plugin.getTeleportCost() + ")";
            }
            player.sendMessage(ChatColor.YELLOW + "Use " + ChatColor.WHITE + tpCommand + ChatColor.YELLOW + " to teleport to a grave.");
            return true;
        }

        // Handle subcommands
        if (args[0].equalsIgnoreCase("tp") || args[0].equalsIgnoreCase("teleport")) {
            // tp and teleport are aliases, and both need gravelootz.teleport.
            if (!player.hasPermission("gravelootz.teleport")) {
                player.sendMessage(ChatColor.RED + "You don't have permission to teleport to graves!");
                return true;
            }

            if (args.length < 2) {
                String usage = "Usage: /graves tp <number>";
                if (plugin.hasEconomy()) {
                    usage += " (Cost: $" + plugin.getTeleportCost() + ")";
                }
                player.sendMessage(ChatColor.RED + usage);
                return true;
            }

            // The list is read at teleport time, so the number refers to the list as it is now,
            // not as it was last shown.
            List<Location> playerGraves = plugin.getPlayerGraves().get(playerUUID);
            if (playerGraves == null || playerGraves.isEmpty()) {
                player.sendMessage(ChatColor.YELLOW + "You don't have any active graves.");
                return true;
            }

            int index;
            try {
                // Converts the one-based number to an index: "1" becomes 0, and "0" becomes -1,
                // which is rejected below. Non-numeric input such as "abc" throws and is reported
                // instead.
                index = Integer.parseInt(args[1]) - 1;
            } catch (NumberFormatException e) {
                player.sendMessage(ChatColor.RED + "Please enter a valid number!");
                return true;
            }

            // With 3 graves, only inputs 1 to 3 pass this bounds check.
            if (index < 0 || index >= playerGraves.size()) {
                player.sendMessage(ChatColor.RED + "Invalid grave number! You have " + playerGraves.size() + " graves.");
                return true;
            }

            // Check and charge for teleportation if economy is enabled
            if (plugin.hasEconomy()) {
                // Charging happens only with economy enabled and a positive cost; a cost of 0
                // skips both the balance check and the charge.
                double cost = plugin.getTeleportCost();
                if (cost > 0) {
                    double balance = plugin.getBalance(player);
                    
                    // The balance is checked first so an unaffordable request stops without
                    // touching the account, and chargePlayer's result is still checked because the
                    // withdrawal itself can fail.
                    if (balance < cost) {
                        player.sendMessage(ChatColor.RED + "You don't have enough money! Cost: $" + cost + ", Your balance: $" + String.format("%.2f", balance));
                        return true;
                    }
                    
                    if (!plugin.chargePlayer(player, cost)) {
                        player.sendMessage(ChatColor.RED + "Failed to charge for teleportation!");
                        return true;
                    }
                    
                    // This message goes out before the teleport is tried, so on failure the player
                    // sees both the deduction and the refund message.
                    player.sendMessage(ChatColor.GREEN + "$" + cost + " has been deducted from your account.");
                }
            }

            // Teleport to grave location
            Location graveLoc = playerGraves.get(index);
            // Payment has already been taken by now, which is why a failed search below has to
            // hand the money back.
            Location safeLoc = findSafeLocation(graveLoc);
            
            if (safeLoc != null) {
                player.teleport(safeLoc);
                player.sendMessage(ChatColor.GREEN + "Teleported to your grave!");
            } else {
                // Refund if teleportation failed
                if (plugin.hasEconomy()) {
                    double cost = plugin.getTeleportCost();
                    if (cost > 0) {
                        // The refund calls the economy directly and re-reads getTeleportCost(), so
                        // it returns the cost configured at this moment.
                        plugin.getEconomy().depositPlayer(player, cost);
                        player.sendMessage(ChatColor.YELLOW + "Teleportation failed. $" + cost + " has been refunded.");
                    }
                }
                player.sendMessage(ChatColor.RED + "Could not find a safe location near your grave!");
            }
            return true;
        }

        // Admin-only listing of every grave in the location-to-owner map, numbered in that map's
        // iteration order; these numbers are not accepted by tp, info or remove.
        if (args[0].equalsIgnoreCase("list")) {
            if (!player.hasPermission("gravelootz.admin")) {
                player.sendMessage(ChatColor.RED + "You don't have permission to list all graves!");
                return true;
            }

            if (plugin.getGraves().isEmpty()) {
                player.sendMessage(ChatColor.YELLOW + "There are no active graves on the server.");
                return true;
            }

            player.sendMessage(ChatColor.GOLD + "All graves on the server (" + plugin.getGraves().size() + "):");
            
            int i = 1;
            for (Location graveLoc : plugin.getGraves().keySet()) {
                UUID ownerUUID = plugin.getGraves().get(graveLoc);
                // Resolves the owner UUID to a display name; Bukkit's OfflinePlayer.getName can
                // return null for a player the server has no record of.
                String ownerName = plugin.getServer().getOfflinePlayer(ownerUUID).getName();
                
                // Get time information for admin view
                String timeInfo = "";
                if (plugin.getGraveTimes().containsKey(graveLoc)) {
                    long createTime = plugin.getGraveTimes().get(graveLoc);
                    long currentTime = System.currentTimeMillis();
                    long ageMinutes = TimeUnit.MILLISECONDS.toMinutes(currentTime - createTime);
                    // The admin view counts down to public access instead of expiration,
                    // defaulting to 60 minutes. Example: age 45 gives "[15m until public]", and
                    // age 60 or more gives "[PUBLIC]"; with a setting of 0, every timed grave
                    // shows as public.
                    int publicAccessTime = plugin.getConfig().getInt("public-access-time", 60);
                    
                    if (ageMinutes >= publicAccessTime) {
                        timeInfo = ChatColor.AQUA + " [PUBLIC]";
                    } else {
                        long timeUntilPublic = publicAccessTime - ageMinutes;
                        timeInfo = ChatColor.YELLOW + " [" + timeUntilPublic + "m until public]";
                    }
                }
                
                player.sendMessage(ChatColor.YELLOW + "[" + i + "] " + ChatColor.WHITE 
                    + ownerName + "'s grave X: " + graveLoc.getBlockX() 
                    + ", Y: " + graveLoc.getBlockY() 
                    + ", Z: " + graveLoc.getBlockZ()
                    + ChatColor.GRAY + " (" + graveLoc.getWorld().getName() + ")"
                    + timeInfo);
                i++;
            }
            return true;
        }
        
        // No permission is checked, so any player may view public graves, their own included.
        if (args[0].equalsIgnoreCase("public")) {
            // Show public graves (graves that others can access)
            List<Location> publicGraves = getPublicGraves();
            
            if (publicGraves.isEmpty()) {
                player.sendMessage(ChatColor.YELLOW + "There are no public graves available.");
                // An empty result also states the threshold, read from the same config key
                // getPublicGraves uses.
                int publicAccessTime = plugin.getConfig().getInt("public-access-time", 60);
                player.sendMessage(ChatColor.GRAY + "Graves become public after " + publicAccessTime + " minutes.");
                return true;
            }
            
            player.sendMessage(ChatColor.GOLD + "Public graves (" + publicGraves.size() + "):");
            
            int i = 1;
            // These numbers are positions in this freshly built list only, not in any player's own
            // list.
            for (Location graveLoc : publicGraves) {
                UUID ownerUUID = plugin.getGraves().get(graveLoc);
                String ownerName = plugin.getServer().getOfflinePlayer(ownerUUID).getName();
                
                player.sendMessage(ChatColor.AQUA + "[" + i + "] " + ChatColor.WHITE 
                    + ownerName + "'s grave X: " + graveLoc.getBlockX() 
                    + ", Y: " + graveLoc.getBlockY() 
                    + ", Z: " + graveLoc.getBlockZ()
                    + ChatColor.GRAY + " (" + graveLoc.getWorld().getName() + ")");
                i++;
            }
            
            player.sendMessage(ChatColor.GREEN + "You can access these graves by walking up to them!");
            return true;
        }

        if (args[0].equalsIgnoreCase("help")) {
            sendHelpMessage(player);
            return true;
        }

        // info and remove need a number argument; "/graves info" alone fails this test and ends at
        // the help text at the bottom.
        if (args[0].equalsIgnoreCase("info") && args.length > 1) {
            // Show detailed info about a specific grave
            List<Location> playerGraves = plugin.getPlayerGraves().get(playerUUID);
            if (playerGraves == null || playerGraves.isEmpty()) {
                player.sendMessage(ChatColor.YELLOW + "You don't have any active graves.");
                return true;
            }
            
            int index;
            try {
                index = Integer.parseInt(args[1]) - 1;
            } catch (NumberFormatException e) {
                player.sendMessage(ChatColor.RED + "Please enter a valid number!");
                return true;
            }
            
            if (index < 0 || index >= playerGraves.size()) {
                player.sendMessage(ChatColor.RED + "Invalid grave number! You have " + playerGraves.size() + " graves.");
                return true;
            }
            
            Location graveLoc = playerGraves.get(index);
            // The one-based number is passed back only for the header line.
            showGraveInfo(player, graveLoc, index + 1);
            return true;
        }

        if (args[0].equalsIgnoreCase("remove") && args.length > 1) {
            // Remove a specific grave from your list (manual cleanup)
            List<Location> playerGraves = plugin.getPlayerGraves().get(playerUUID);
            if (playerGraves == null || playerGraves.isEmpty()) {
                player.sendMessage(ChatColor.YELLOW + "You don't have any active graves.");
                return true;
            }
            
            int index;
            try {
                index = Integer.parseInt(args[1]) - 1;
            } catch (NumberFormatException e) {
                player.sendMessage(ChatColor.RED + "Please enter a valid number!");
                return true;
            }
            
            if (index < 0 || index >= playerGraves.size()) {
                player.sendMessage(ChatColor.RED + "Invalid grave number! You have " + playerGraves.size() + " graves.");
                return true;
            }
            
            // Use the plugin's removal method
            if (plugin.forceRemoveGrave(playerUUID, index)) {
                // forceRemoveGrave received the zero-based index, and its boolean result alone
                // decides which message the player sees.
                player.sendMessage(ChatColor.GREEN + "Grave #" + (index + 1) + " has been removed from your list.");
            } else {
                player.sendMessage(ChatColor.RED + "Failed to remove grave. Please try again.");
            }
            return true;
        }

        if (args[0].equalsIgnoreCase("clean")) {
            // Clean up invalid graves and holograms
            if (!player.hasPermission("gravelootz.admin")) {
                player.sendMessage(ChatColor.RED + "You don't have permission to clean graves!");
                return true;
            }
            
            int cleaned = plugin.cleanupGraves();
            player.sendMessage(ChatColor.GREEN + "Cleaned up " + cleaned + " invalid graves and holograms.");
            return true;
        }

        // Invalid subcommand
        sendHelpMessage(player);
        // Unknown subcommands, and info or remove given without a number, arrive here and print
        // the help text.
        return true;
    }

    /**
     * Gets a list of all graves that are currently public (past public access time)
     */
    private List<Location> getPublicGraves() {
        // A new list is built on each call from the owner map's keys, in that map's iteration
        // order.
        List<Location> publicGraves = new ArrayList<>();
        // The current time is read once, so every grave is judged against the same instant.
        long currentTime = System.currentTimeMillis();
        int publicAccessTime = plugin.getConfig().getInt("public-access-time", 60);
        
        for (Location graveLoc : plugin.getGraves().keySet()) {
            // Graves missing from the time map are never treated as public.
            if (plugin.getGraveTimes().containsKey(graveLoc)) {
                long createTime = plugin.getGraveTimes().get(graveLoc);
                long ageMinutes = TimeUnit.MILLISECONDS.toMinutes(currentTime - createTime);
                
                // With a threshold of 60, a grave 59 minutes 59 seconds old has an age of 59 and
                // stays private.
                if (ageMinutes >= publicAccessTime) {
                    publicGraves.add(graveLoc);
                }
            }
        }
        
        return publicGraves;
    }

    /**
     * Shows detailed information about a specific grave
     */
    private void showGraveInfo(Player player, Location graveLoc, int graveNumber) {
        // Prints the header, location and world, then time details only if a creation time is
        // recorded, then economy details.
        player.sendMessage(ChatColor.GOLD + "==== Grave #" + graveNumber + " Info ====");
        player.sendMessage(ChatColor.YELLOW + "Location: " + ChatColor.WHITE + 
            "X: " + graveLoc.getBlockX() + ", Y: " + graveLoc.getBlockY() + ", Z: " + graveLoc.getBlockZ());
        player.sendMessage(ChatColor.YELLOW + "World: " + ChatColor.WHITE + graveLoc.getWorld().getName());
        
        if (plugin.getGraveTimes().containsKey(graveLoc)) {
            long createTime = plugin.getGraveTimes().get(graveLoc);
            long currentTime = System.currentTimeMillis();
            long ageMinutes = TimeUnit.MILLISECONDS.toMinutes(currentTime - createTime);
            
            player.sendMessage(ChatColor.YELLOW + "Age: " + ChatColor.WHITE + ageMinutes + " minutes");
            
            // Uses the same expiration rule as the bare listing, but here the paused state is
            // printed in addition to the countdown, not instead of it, and only when expiration is
            // enabled.
            int expirationTime = plugin.getConfig().getInt("grave-expiration-time", 30);
            if (expirationTime > 0) {
                long remainingMinutes = expirationTime - ageMinutes;
                if (remainingMinutes > 0) {
                    player.sendMessage(ChatColor.YELLOW + "Expires in: " + ChatColor.GREEN + remainingMinutes + " minutes");
                } else {
                    player.sendMessage(ChatColor.YELLOW + "Status: " + ChatColor.RED + "EXPIRED");
                }
                
                // Show if timer is paused
                if (plugin.isPauseTimerOffline()) {
                    // Checks the viewing player's own UUID; info reads only the sender's list, so
                    // the viewer is the grave's owner.
                    boolean isOnline = plugin.getOnlinePlayers().contains(player.getUniqueId());
                    if (!isOnline) {
                        player.sendMessage(ChatColor.BLUE + "Timer is currently paused (you're offline)");
                    } else {
                        player.sendMessage(ChatColor.GREEN + "Timer is running (you're online)");
                    }
                }
            }
            
            int publicAccessTime = plugin.getConfig().getInt("public-access-time", 60);
            // Unlike the admin listing, a public-access time of 0 or less hides this line.
            if (publicAccessTime > 0) {
                long timeUntilPublic = publicAccessTime - ageMinutes;
                if (timeUntilPublic > 0) {
                    player.sendMessage(ChatColor.YELLOW + "Public access in: " + ChatColor.GOLD + timeUntilPublic + " minutes");
                } else {
                    player.sendMessage(ChatColor.YELLOW + "Public access: " + ChatColor.AQUA + "AVAILABLE");
                }
            }
        }
        
        // Show teleport cost if economy is enabled
        if (plugin.hasEconomy()) {
            double cost = plugin.getTeleportCost();
            if (cost > 0) {
                player.sendMessage(ChatColor.YELLOW + "Teleport cost: " + ChatColor.WHITE + "$" + cost);
                // Affordability uses balance >= cost, the same test tp applies, so a balance
                // exactly equal to the cost counts as enough.
                double balance = plugin.getBalance(player);
                if (balance >= cost) {
                    player.sendMessage(ChatColor.GREEN + "You can afford to teleport (Balance: $" + String.format("%.2f", balance) + ")");
                } else {
                    player.sendMessage(ChatColor.RED + "You cannot afford to teleport (Balance: $" + String.format("%.2f", balance) + ")");
                }
            }
        }
    }

    /**
     * Finds a safe location near the grave for teleportation
     */
    private Location findSafeLocation(Location graveLoc) {
        // Try the block directly above the grave first
        Location safeLoc = graveLoc.clone().add(0, 1, 0);
        // clone() is needed because Location.add changes the object it is called on; without it,
        // the stored grave location itself would move.
        if (isSafeLocation(safeLoc)) {
            return safeLoc;
        }
        
        // Try locations in a 3x3 area around the grave
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                Location testLoc = graveLoc.clone().add(x, 1, z);
                if (isSafeLocation(testLoc)) {
                    return testLoc;
                }
            }
        }
        
        // A null result tells the tp branch to refund.
        return null; // No safe location found
    }

    /**
     * Checks if a location is safe for teleportation
     */
    private boolean isSafeLocation(Location loc) {
        // Both the target block and the block above it must be air, giving room for a player's
        // feet and head; Material.isAir accepts every air variant.
        return loc.getBlock().getType().isAir() && 
               loc.clone().add(0, 1, 0).getBlock().getType().isAir();
    }

    /**
     * Sends help message to player
     */
    private void sendHelpMessage(Player player) {
        player.sendMessage(ChatColor.GOLD + "==== GraveLootZ Commands ====");
        player.sendMessage(ChatColor.YELLOW + "/graves" + ChatColor.WHITE + " - List your active graves");
        player.sendMessage(ChatColor.YELLOW + "/graves info <number>" + ChatColor.WHITE + " - Show detailed grave information");
        player.sendMessage(ChatColor.YELLOW + "/graves public" + ChatColor.WHITE + " - List graves open to public access");
        player.sendMessage(ChatColor.YELLOW + "/graves remove <number>" + ChatColor.WHITE + " - Manually remove a grave from your list");
        
        // The tp line appears only for players with the teleport permission, and its cost only
        // when economy is on and the cost is positive.
        if (player.hasPermission("gravelootz.teleport")) {
            String tpHelp = "/graves tp <number>" + ChatColor.WHITE + " - Teleport to a grave";
            if (plugin.hasEconomy() && plugin.getTeleportCost() > 0) {
                tpHelp += " (Cost: $" + plugin.getTeleportCost() + ")";
            }
            player.sendMessage(ChatColor.YELLOW + tpHelp);
        }
        
        // Admin commands are listed only for holders of gravelootz.admin, the same permission the
        // list, clean and reload branches check.
        if (player.hasPermission("gravelootz.admin")) {
            player.sendMessage(ChatColor.YELLOW + "/graves list" + ChatColor.WHITE + " - List all graves on server (Admin)");
            player.sendMessage(ChatColor.YELLOW + "/graves clean" + ChatColor.WHITE + " - Clean up invalid graves (Admin)");
            player.sendMessage(ChatColor.YELLOW + "/graves reload" + ChatColor.WHITE + " - Reload plugin configuration (Admin)");
        }
        
        player.sendMessage(ChatColor.YELLOW + "/graves help" + ChatColor.WHITE + " - Show this help message");
        
        // Show current balance if economy is enabled
        if (plugin.hasEconomy()) {
            // The balance is formatted to two decimals, matching the tp and info messages.
            double balance = plugin.getBalance(player);
            player.sendMessage(ChatColor.GRAY + "Your balance: $" + String.format("%.2f", balance));
        }
        
        // Show note about public access
        int publicAccessTime = plugin.getConfig().getInt("public-access-time", 60);
        // The public-access note appears only for a positive setting, matching the check in
        // showGraveInfo.
        if (publicAccessTime > 0) {
            player.sendMessage(ChatColor.GRAY + "Graves become public after " + publicAccessTime + " minutes");
        }
    }
}
