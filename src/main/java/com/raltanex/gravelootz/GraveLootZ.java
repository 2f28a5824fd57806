/*
 * Turns a player's death into a chest grave: their storage, armour and off-hand stacks go into a
 * chest at or near the death spot, with a second chest stacked above for overflow and a floating
 * armor-stand label. Maps keyed by the chest's block location hold owner, start time, offline
 * stamp, message and label, while playerGraves lists each owner's lower chests. Repeating tasks
 * expire old graves and refresh labels, join and quit events pause and resume timers, and owner
 * clicks clear emptied chests. Creations and removals are saved to graves.yml, which is reloaded
 * on enable, and public getters expose the live maps.
 */
package com.raltanex.gravelootz;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Serves as both the plugin and its own event listener; the maps below are touched only from event
 * handlers and Bukkit scheduler tasks, which run on the main server thread.
 */
public class GraveLootZ extends JavaPlugin implements Listener {

    /**
     * Owner per grave chest; a two-chest grave has two entries here with the same owner. Its keys
     * decide which chests are graves, and createGrave, loadGraveData and removeGrave keep the
     * other location-keyed maps in step with it.
     */
    private Map<Location, UUID> graves = new HashMap<>();
    /**
     * Start time in epoch milliseconds, used for expiry and public access; onPlayerJoin moves it
     * forward by the time the owner was away, so it is not always the real creation time.
     */
    private Map<Location, Long> graveTimes = new HashMap<>();
    /**
     * Epoch milliseconds at which the owner last quit, per chest; 0 or absent means no pause is
     * pending.
     */
    private Map<Location, Long> graveOfflineTime = new HashMap<>();
    private Map<Location, String> graveMessages = new HashMap<>();
    /**
     * Only the chest that carries the label has an entry here, which for a two-chest grave is the
     * upper chest.
     */
    private Map<Location, ArmorStand> graveHolograms = new HashMap<>();
    /**
     * Holds only each owner's lower chest, in the order graves were created or loaded;
     * forceRemoveGrave indexes into this list.
     */
    private Map<UUID, List<Location>> playerGraves = new HashMap<>();
    /**
     * Kept by join and quit events and seeded in onEnable, so checkGraves can tell whether an
     * owner is online.
     */
    private Set<UUID> onlinePlayers = new HashSet<>();
    
    private boolean usePermissions;
    private boolean protectGraves;
    private boolean showDeathMessages;
    private boolean showGraveLocations;
    private boolean sendCompassOnDeath;
    /**
     * Minutes; 0 or less turns expiry off everywhere it is tested.
     */
    private int expirationTime;
    private boolean dropItemsOnExpire;
    private String graveMessage;
    private boolean pauseTimerOffline;
    private boolean enableEconomy;
    private double teleportCost;
    /**
     * Minutes after which any player may open a grave; 0 or less turns public access off.
     */
    private int publicAccessTime;
    private boolean enableHolograms;
    
    /**
     * Stays null unless economy is enabled in the config and Vault with a registered economy
     * provider is found.
     */
    private Economy economy = null;
    private File dataFile;
    private FileConfiguration dataConfig;

    /**
     * Order matters: loadConfig must run before setupEconomy and loadGraveData, which read
     * enableEconomy and enableHolograms, and setupDataFile must run before loadGraveData, which
     * reads dataConfig.
     */
    @Override
    public void onEnable() {
        saveDefaultConfig();
        loadConfig();
        setupDataFile();
        setupEconomy();
        loadGraveData();
        
        Bukkit.getPluginManager().registerEvents(this, this);
        getCommand("graves").setExecutor(new GravesCommand(this));
        
        // Runs the expired graves check every 60 seconds
        Bukkit.getScheduler().runTaskTimer(this, this::checkGraves, 1200L, 1200L);
        
        // Update holograms periodically
        Bukkit.getScheduler().runTaskTimer(this, this::updateHolograms, 200L, 200L);
        
        // Initialize online players list
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Covers players who were already online when the plugin was enabled, since they fire
            // no join event.
            onlinePlayers.add(player.getUniqueId());
        }
        
        getLogger().info("GraveLootZ has been enabled!");
        // economy is set only when enableEconomy was true, so the else branch reports a config
        // request that could not be met.
        if (economy != null) {
            getLogger().info("Economy support enabled with Vault!");
        } else if (enableEconomy) {
            getLogger().warning("Economy enabled in config but Vault not found!");
        }
    }

    @Override
    public void onDisable() {
        // Clean up all holograms
        for (ArmorStand hologram : graveHolograms.values()) {
            // Labels are removed, not saved; loadGraveData spawns fresh ones at the next enable.
            if (hologram != null && !hologram.isDead()) {
                hologram.remove();
            }
        }
        graveHolograms.clear();
        
        // Saves all grave data before shutting down
        saveGraveData();
        getLogger().info("GraveLootZ has been disabled!");
    }

    private void setupEconomy() {
        // Leaves economy null, so hasEconomy is false and chargePlayer lets every charge through
        // free.
        if (!enableEconomy) return;
        
        if (getServer().getPluginManager().getPlugin("Vault") == null) {
            getLogger().warning("Vault plugin not found! Economy features disabled.");
            return;
        }
        
        // Vault being present is not enough; an economy plugin must also have registered a
        // provider for the Economy service.
        RegisteredServiceProvider<Economy> rsp = getServer().getServicesManager().getRegistration(Economy.class);
        if (rsp == null) {
            getLogger().warning("No economy plugin found! Economy features disabled.");
            return;
        }
        
        economy = rsp.getProvider();
    }

    private void setupDataFile() {
        // graves.yml sits beside config.yml, whose folder is created by saveDefaultConfig earlier
        // in onEnable.
        dataFile = new File(getDataFolder(), "graves.yml");
        if (!dataFile.exists()) {
            try {
                dataFile.createNewFile();
            } catch (IOException e) {
                getLogger().severe("Could not create graves.yml file!");
            }
        }
        // A missing or empty file loads as an empty configuration, so loadGraveData simply finds
        // no graves section.
        dataConfig = YamlConfiguration.loadConfiguration(dataFile);
    }

    /**
     * Rewrites the whole graves section from the in-memory maps and writes the file; it is called
     * after grave creations and removals and on disable.
     */
    private void saveGraveData() {
        try {
            // Clearing first drops entries for graves removed since the last save, and also those
            // loadGraveData skipped because their world or chest was gone.
            dataConfig.set("graves", null);
            
            for (Map.Entry<Location, UUID> entry : graves.entrySet()) {
                Location loc = entry.getKey();
                UUID playerUUID = entry.getValue();
                // Keys take the form world_x_y_z, e.g. world_10_64_-3 for block (10, 64, -3) in a
                // world named world.
                String path = "graves." + locationToString(loc);
                
                dataConfig.set(path + ".owner", playerUUID.toString());
                dataConfig.set(path + ".createTime", graveTimes.get(loc));
                // 0 is written when no pause is pending, which matches the offlineTime > 0 test in
                // onPlayerJoin.
                dataConfig.set(path + ".offlineTime", graveOfflineTime.getOrDefault(loc, 0L));
                dataConfig.set(path + ".message", graveMessages.get(loc));
                dataConfig.set(path + ".world", loc.getWorld().getName());
                dataConfig.set(path + ".x", loc.getBlockX());
                dataConfig.set(path + ".y", loc.getBlockY());
                dataConfig.set(path + ".z", loc.getBlockZ());
                // Second chests are marked, so loading keeps them out of playerGraves.
                dataConfig.set(path + ".primary", playerGraves.containsKey(playerUUID) && playerGraves.get(playerUUID).contains(loc));
            }
            
            dataConfig.save(dataFile);
        } catch (IOException e) {
            // A failed write is only logged; the maps stay as they are and are written again at
            // the next save.
            getLogger().severe("Could not save grave data: " + e.getMessage());
        }
    }

    private void loadGraveData() {
        // No graves section means a new or empty file, and nothing is loaded.
        if (!dataConfig.contains("graves")) return;
        
        // getKeys(false) returns only the direct children, one key per saved chest.
        Set<String> graveKeys = dataConfig.getConfigurationSection("graves").getKeys(false);
        
        for (String key : graveKeys) {
            String path = "graves." + key;
            
            try {
                String worldName = dataConfig.getString(path + ".world");
                World world = Bukkit.getWorld(worldName);
                // A grave in a world that is not loaded is skipped, and since saveGraveData clears
                // the section first, it is not written back at the next save.
                if (world == null) continue;
                
                int x = dataConfig.getInt(path + ".x");
                int y = dataConfig.getInt(path + ".y");
                int z = dataConfig.getInt(path + ".z");
                Location loc = new Location(world, x, y, z);
                
                // A chest broken while the plugin was off is likewise skipped and so drops out of
                // the file.
                if (loc.getBlock().getType() != Material.CHEST) continue;
                
                // A missing or malformed owner throws here and lands in the catch below, so only
                // this entry is lost.
                UUID ownerUUID = UUID.fromString(dataConfig.getString(path + ".owner"));
                long createTime = dataConfig.getLong(path + ".createTime");
                // The saved offline stamp is kept, so if the owner was away when the server
                // stopped, the downtime counts as paused time when they next join.
                long offlineTime = dataConfig.getLong(path + ".offlineTime", 0L);
                String message = dataConfig.getString(path + ".message");
                
                graves.put(loc, ownerUUID);
                graveTimes.put(loc, createTime);
                graveOfflineTime.put(loc, offlineTime);
                graveMessages.put(loc, message);
                
                // Entries saved without the flag load as primary chests.
                if (dataConfig.getBoolean(path + ".primary", true)) {
                    // Second chests are restored into graves and the other maps but not into this
                    // list.
                    playerGraves.putIfAbsent(ownerUUID, new ArrayList<>());
                    playerGraves.get(ownerUUID).add(loc);
                }
                
                // onDisable removed the holograms. As in createGrave, it goes on the top chest, so
                // not on a chest with its second chest above.
                String abovePath = "graves." + locationToString(loc.clone().add(0, 1, 0));
                // Trace: the lower chest of a pair finds primary false on the entry above and gets
                // no label; the upper chest has no entry above, so the default true gives it the
                // label, as it does for a single chest. The label starts with the saved message
                // until updateHolograms rewrites it.
                if (enableHolograms && dataConfig.getBoolean(abovePath + ".primary", true)) {
                    createHologram(loc, message, getServer().getOfflinePlayer(ownerUUID).getName());
                }
                
            } catch (Exception e) {
                // Any failure is caught per entry, so one bad entry does not stop the rest from
                // loading.
                getLogger().warning("Failed to load grave: " + key + " - " + e.getMessage());
            }
        }
        
        // Counts chests, so a two-chest grave adds 2.
        getLogger().info("Loaded " + graves.size() + " graves from data file.");
    }

    /**
     * Uses block coordinates only, so every location inside one block gives the same key.
     */
    private String locationToString(Location loc) {
        return loc.getWorld().getName() + "_" + loc.getBlockX() + "_" + 
               loc.getBlockY() + "_" + loc.getBlockZ();
    }

    // Loads plugin configuration
    private void loadConfig() {
        // Each value falls back to the default shown when its key is missing; reloadPluginConfig
        // calls this again so edits apply without a restart.
        usePermissions = getConfig().getBoolean("use-permissions", false);
        protectGraves = getConfig().getBoolean("protect-graves", true);
        showDeathMessages = getConfig().getBoolean("show-death-messages", true);
        showGraveLocations = getConfig().getBoolean("show-grave-locations", true);
        sendCompassOnDeath = getConfig().getBoolean("send-compass-on-death", true);
        expirationTime = getConfig().getInt("grave-expiration-time", 30);
        dropItemsOnExpire = getConfig().getBoolean("drop-items-on-expire", true);
        // & colour codes are translated once here, and %player% is replaced later in the already
        // coloured text.
        graveMessage = ChatColor.translateAlternateColorCodes('&', 
            getConfig().getString("grave-message", "&8[&6%player%'s Grave&8]"));
        pauseTimerOffline = getConfig().getBoolean("pause-timer-when-offline", true);
        enableEconomy = getConfig().getBoolean("economy.enabled", false);
        teleportCost = getConfig().getDouble("economy.teleport-cost", 10.0);
        publicAccessTime = getConfig().getInt("public-access-time", 60);
        enableHolograms = getConfig().getBoolean("holograms.enabled", true);
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        onlinePlayers.add(event.getPlayer().getUniqueId());
        
        // Resume grave timers
        if (pauseTimerOffline) {
            UUID playerUUID = event.getPlayer().getUniqueId();
            long currentTime = System.currentTimeMillis();
            
            // Scans every chest, both of a pair included, since each chest has its own start time.
            for (Location graveLoc : graves.keySet()) {
                if (graves.get(graveLoc).equals(playerUUID)) {
                    long offlineTime = graveOfflineTime.getOrDefault(graveLoc, 0L);
                    if (offlineTime > 0) {
                        // Example: a grave started at minute 0, its owner quit at minute 10 and
                        // rejoined at minute 50; pausedDuration is 40 minutes, so the start moves
                        // to minute 40 and the grave is 10 minutes old again, which also delays
                        // public access.
                        long pausedDuration = currentTime - offlineTime;
                        // Adds the paused duration to the grave's creation time
                        graveTimes.put(graveLoc, graveTimes.get(graveLoc) + pausedDuration);
                        // Removing the stamp keeps a second join from adding the same gap again.
                        graveOfflineTime.remove(graveLoc);
                    }
                }
            }
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        onlinePlayers.remove(event.getPlayer().getUniqueId());
        
        // Pause grave timers for this player
        if (pauseTimerOffline) {
            UUID playerUUID = event.getPlayer().getUniqueId();
            long currentTime = System.currentTimeMillis();
            
            for (Location graveLoc : graves.keySet()) {
                if (graves.get(graveLoc).equals(playerUUID)) {
                    // Stamps every chest the player owns; with pausing off nothing is stamped.
                    graveOfflineTime.put(graveLoc, currentTime);
                }
            }
        }
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        
        // The permission is checked only when use-permissions is on; otherwise every player gets
        // graves.
        if (usePermissions && !player.hasPermission("gravelootz.use")) return;
        
        // Read from the live config at each death rather than cached, so a reload takes effect at
        // the next death.
        List<String> disabledWorlds = getConfig().getStringList("disabled-worlds");
        if (disabledWorlds.contains(player.getWorld().getName())) return;
        
        // With nothing to store, no grave is made and the death proceeds unchanged.
        if (!isInventoryEmpty(player)) {
            createGrave(player, event);
            // Runs even when createGrave could not place a chest; in that case the drops were not
            // cleared and fall as usual.
            event.setKeepInventory(false);
        }
    }

    /**
     * Returns false at the first stack that is neither null nor air, checking storage, armour and
     * off hand in turn.
     */
    private boolean isInventoryEmpty(Player player) {
        // Check regular inventory slots
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null && item.getType() != Material.AIR) {
                return false;
            }
        }
        
        // Check armor slots
        for (ItemStack armor : player.getInventory().getArmorContents()) {
            if (armor != null && armor.getType() != Material.AIR) {
                return false;
            }
        }
        
        // Check offhand
        ItemStack offhand = player.getInventory().getItemInOffHand();
        if (offhand != null && offhand.getType() != Material.AIR) {
            return false;
        }
        
        return true;
    }

    /**
     * Places and fills the chest from copies of the items and clears the event's drops, so the
     * same items do not also fall on the ground.
     */
    private void createGrave(Player player, PlayerDeathEvent event) {
        // The block's location, as every lookup by a clicked or loaded chest uses.
        Location deathLoc = player.getLocation().getBlock().getLocation();
        // May return a block up to 5 away on each axis, or null when none of the candidates can
        // take a chest.
        Location graveLoc = findSuitableLocation(deathLoc);
        
        if (graveLoc == null) {
            player.sendMessage(ChatColor.RED + "Failed to create a grave! Your items dropped normally.");
            return;
        }
        
        List<ItemStack> allItems = new ArrayList<>();
        
        // Collect the storage slots; armour and off hand are collected below
        for (ItemStack item : player.getInventory().getStorageContents()) {
            if (item != null && item.getType() != Material.AIR) {
                allItems.add(item.clone());
            }
        }
        
        // Collect armor
        for (ItemStack armor : player.getInventory().getArmorContents()) {
            if (armor != null && armor.getType() != Material.AIR) {
                allItems.add(armor.clone());
            }
        }
        
        // Collect offhand
        ItemStack offhand = player.getInventory().getItemInOffHand();
        if (offhand != null && offhand.getType() != Material.AIR) {
            allItems.add(offhand.clone());
        }
        
        // Clear the player's drops
        event.getDrops().clear();
        
        // Always place the first chest
        Block primaryBlock = graveLoc.getBlock();
        // Overwrites whatever block was there, which canPlaceChest allows only for air, grass
        // block, dirt, sand and gravel.
        primaryBlock.setType(Material.CHEST);
        // The state is read after setType so that it is a chest state.
        Chest primaryChest = (Chest) primaryBlock.getState();
        Inventory primaryInv = primaryChest.getInventory();
        
        // Try to add items to the primary chest
        List<ItemStack> remainingItems = new ArrayList<>();
        for (ItemStack item : allItems) {
            // addItem fills existing stacks first, then empty slots, and returns what did not fit;
            // a single chest has 27 slots.
            HashMap<Integer, ItemStack> leftover = primaryInv.addItem(item);
            if (!leftover.isEmpty()) {
                // A stack split between chests shows up here as one leftover entry, which may be a
                // partial stack.
                remainingItems.addAll(leftover.values());
            }
        }
        
        Location secondaryLoc = null;
        int droppedItems = 0;
        
        // If there are remaining items
        if (!remainingItems.isEmpty()) {
            // Create a second chest
            secondaryLoc = graveLoc.clone().add(0, 1, 0);
            Block secondaryBlock = secondaryLoc.getBlock();
            
            // Same replaceable types as canPlaceChest.
            if (secondaryBlock.getType() != Material.AIR && 
                secondaryBlock.getType() != Material.GRASS_BLOCK &&
                secondaryBlock.getType() != Material.DIRT &&
                secondaryBlock.getType() != Material.SAND &&
                secondaryBlock.getType() != Material.GRAVEL) {
                // Can't place second chest, drop the rest
                player.sendMessage(ChatColor.YELLOW + "Could not create second chest. Some items were dropped nearby!");
                // Counts stacks, not items. Example: 40 stacks with 27 fitting and this spot
                // blocked gives 13 dropped and "Items stored: 27/40".
                droppedItems = remainingItems.size();
                for (ItemStack remaining : remainingItems) {
                    // Dropped at the block above the chest, where the second chest would have
                    // gone.
                    graveLoc.getWorld().dropItemNaturally(graveLoc.clone().add(0, 1, 0), remaining);
                }
                secondaryLoc = null;
            } else {
                secondaryBlock.setType(Material.CHEST);
                Chest secondaryChest = (Chest) secondaryBlock.getState();
                Inventory secondaryInv = secondaryChest.getInventory();
                
                // Add remaining items to second chest
                List<ItemStack> overflowItems = new ArrayList<>();
                for (ItemStack item : remainingItems) {
                    HashMap<Integer, ItemStack> leftover = secondaryInv.addItem(item);
                    if (!leftover.isEmpty()) {
                        overflowItems.addAll(leftover.values());
                    }
                }
                
                // If even the second chest couldn't hold all items, drop the overflow
                if (!overflowItems.isEmpty()) {
                    player.sendMessage(ChatColor.YELLOW + "Some items couldn't fit in the graves and were dropped nearby!");
                    // Overflow from the second chest drops two blocks above the first.
                    droppedItems = overflowItems.size();
                    for (ItemStack overflow : overflowItems) {
                        graveLoc.getWorld().dropItemNaturally(graveLoc.clone().add(0, 2, 0), overflow);
                    }
                }
            }
        }
        
        // Register the grave(s)
        String playerName = player.getName();
        UUID playerUUID = player.getUniqueId();
        
        // Each chest gets its own entries with the same owner and start times taken moments apart,
        // so they expire and turn public as separate entries.
        graves.put(graveLoc, playerUUID);
        graveTimes.put(graveLoc, System.currentTimeMillis());
        
        if (secondaryLoc != null) {
            graves.put(secondaryLoc, playerUUID);
            graveTimes.put(secondaryLoc, System.currentTimeMillis());
        }
        
        String formattedMessage = graveMessage.replace("%player%", playerName);
        graveMessages.put(graveLoc, formattedMessage);
        if (secondaryLoc != null) {
            graveMessages.put(secondaryLoc, formattedMessage);
        }
        
        playerGraves.putIfAbsent(playerUUID, new ArrayList<>());
        // Only the lower chest is listed for the owner.
        playerGraves.get(playerUUID).add(graveLoc);
        
        // Create hologram
        if (enableHolograms) {
            // With two chests the label sits over the upper one, matching how loadGraveData places
            // it after a restart.
            Location hologramLoc = secondaryLoc != null ? secondaryLoc : graveLoc;
            String chestInfo = secondaryLoc != null ? " (2 Chests)" : "";
            createHologram(hologramLoc, formattedMessage + chestInfo, playerName);
        }
        
        if (showDeathMessages) {
            String chestInfo = secondaryLoc != null ? " across 2 chests" : " in a chest";
            // droppedItems counts leftover stacks, so this is a count of stacks too.
            int storedItems = allItems.size() - droppedItems;
            player.sendMessage(ChatColor.GOLD + "Your items have been stored" + chestInfo + "!");
            player.sendMessage(ChatColor.GRAY + "Items stored: " + storedItems + "/" + allItems.size());
            
            if (showGraveLocations) {
                player.sendMessage(ChatColor.YELLOW + "Grave location: " + ChatColor.WHITE + 
                    "X: " + graveLoc.getBlockX() + ", Y: " + graveLoc.getBlockY() + ", Z: " + graveLoc.getBlockZ());
            }
            // Nothing is said about expiry when it is turned off with 0.
            if (expirationTime > 0) {
                String timerMessage = pauseTimerOffline ? " (timer pauses when you're offline)" : "";
                player.sendMessage(ChatColor.YELLOW + "Your grave will expire in " + ChatColor.WHITE + 
                    expirationTime + ChatColor.YELLOW + " minutes." + timerMessage);
            }
        }
        
        if (sendCompassOnDeath) {
            ItemStack compass = new ItemStack(Material.COMPASS);
            ItemMeta meta = compass.getItemMeta();
            meta.setDisplayName(ChatColor.GOLD + "Grave Finder");
            List<String> lore = new ArrayList<>();
            lore.add(ChatColor.GRAY + "Points to your most recent grave");
            lore.add(ChatColor.YELLOW + "X: " + graveLoc.getBlockX() + ", Y: " + graveLoc.getBlockY() + ", Z: " + graveLoc.getBlockZ());
            if (secondaryLoc != null) {
                lore.add(ChatColor.AQUA + "Two-Chest Grave");
            }
            meta.setLore(lore);
            compass.setItemMeta(meta);
            
            // Deferred by one tick so the compass is added after this death event has returned,
            // and skipped if the player has left by then. The coordinates in its lore are those of
            // the lower chest.
            Bukkit.getScheduler().runTaskLater(this, () -> {
                if (player.isOnline()) {
                    player.getInventory().addItem(compass);
                }
            }, 1L);
        }
        
        // Save data immediately after creating grave
        saveGraveData();
    }

    /**
     * Tries the death block first, then square shells of radius r = 1..5 around it; each shell
     * covers the columns where max(|x|, |z|) = r at heights -r..r, scanned by x, then z, then y,
     * and the first match wins. Shell 1 checks 24 blocks, shell 5 checks 440. The column straight
     * above and below the death block is not among the candidates.
     */
    private Location findSuitableLocation(Location deathLoc) {
        if (canPlaceChest(deathLoc)) {
            return deathLoc;
        }
        
        int radius = 5;
        for (int r = 1; r <= radius; r++) {
            for (int x = -r; x <= r; x++) {
                for (int z = -r; z <= r; z++) {
                    if (Math.abs(x) == r || Math.abs(z) == r) {
                        // Check both above and below
                        for (int y = -r; y <= r; y++) {
                            Location checkLoc = deathLoc.clone().add(x, y, z);
                            if (canPlaceChest(checkLoc)) {
                                return checkLoc;
                            }
                        }
                    }
                }
            }
        }
        
        return null;
    }

    // Checks if a location can have a chest placed
    private boolean canPlaceChest(Location loc) {
        // Any other type, including other non-solid blocks, is refused.
        Block block = loc.getBlock();
        return block.getType() == Material.AIR || 
               block.getType() == Material.GRASS_BLOCK ||
               block.getType() == Material.DIRT ||
               block.getType() == Material.SAND ||
               block.getType() == Material.GRAVEL;
    }

    @EventHandler
    public void onChestInteract(PlayerInteractEvent event) {
        // Every block interaction reaches here; only chest blocks go further.
        if (!event.hasBlock() || event.getClickedBlock().getType() != Material.CHEST) return;
        
        Location chestLoc = event.getClickedBlock().getLocation();
        // The clicked block's location matches a stored key because every grave is keyed by a
        // block location.
        if (!graves.containsKey(chestLoc)) return;
        
        Player player = event.getPlayer();
        UUID ownerUUID = graves.get(chestLoc);
        
        // Check if grave is public
        boolean isPublicAccess = false;
        // Example: with public-access-time 60, a grave 59 minutes 59 seconds old rounds down to 59
        // and stays private; at 60 minutes it opens to everyone.
        if (publicAccessTime > 0 && graveTimes.containsKey(chestLoc)) {
            long createTime = graveTimes.get(chestLoc);
            long currentTime = System.currentTimeMillis();
            long ageMinutes = TimeUnit.MILLISECONDS.toMinutes(currentTime - createTime);
            
            if (ageMinutes >= publicAccessTime) {
                isPublicAccess = true;
            }
        }
        
        // Check if grave is protected and player is not the owner
        if (protectGraves && !player.getUniqueId().equals(ownerUUID) && 
            !player.hasPermission("gravelootz.admin") && !isPublicAccess) {
            // Cancelling stops the chest from opening. Owners, admins and, once the grave is
            // public, anyone else skip this branch; with protection off nobody reaches it.
            event.setCancelled(true);
            
            // If public access is enabled, show time remaining
            if (publicAccessTime > 0) {
                long createTime = graveTimes.get(chestLoc);
                long currentTime = System.currentTimeMillis();
                long ageMinutes = TimeUnit.MILLISECONDS.toMinutes(currentTime - createTime);
                // Example: public-access-time 60 and an age of 52 minutes gives "It will become
                // public in 8 minutes."
                long timeUntilPublic = publicAccessTime - ageMinutes;
                
                if (timeUntilPublic > 0) {
                    String ownerName = getServer().getOfflinePlayer(ownerUUID).getName();
                    player.sendMessage(ChatColor.RED + "This grave belongs to " + ownerName + "!");
                    player.sendMessage(ChatColor.YELLOW + "It will become public in " + timeUntilPublic + " minutes.");
                } else {
                    player.sendMessage(ChatColor.RED + "This grave doesn't belong to you!");
                }
            } else {
                player.sendMessage(ChatColor.RED + "This grave doesn't belong to you!");
            }
            return;
        }
        
        // If it's a public grave and player is not the owner, show info
        if (isPublicAccess && !player.getUniqueId().equals(ownerUUID)) {
            String ownerName = getServer().getOfflinePlayer(ownerUUID).getName();
            player.sendMessage(ChatColor.AQUA + "Accessing " + ownerName + "'s public grave.");
        }
        
        // Only the owner's clicks lead to the empty check, so another player who empties a public
        // grave leaves the chest in place.
        if (player.getUniqueId().equals(ownerUUID)) {
            // Runs two ticks later on the main thread rather than during this event, and reads the
            // chest contents at that later moment.
            Bukkit.getScheduler().runTaskLater(this, () -> {
                checkGraveEmpty(chestLoc, player);
            }, 2L);
        }
    }

    // Batched grave checking
    private void checkGraves() {
        // Because this runs on a timer, a grave can pass its limit by up to one interval before it
        // is removed.
        long currentTime = System.currentTimeMillis();
        List<Location> expiredGraves = new ArrayList<>();
        
        // Identify expired graves
        for (Map.Entry<Location, Long> entry : graveTimes.entrySet()) {
            Location graveLoc = entry.getKey();
            long createTime = entry.getValue();
            UUID ownerUUID = graves.get(graveLoc);
            
            // Skip if timer is paused and owner is offline
            if (pauseTimerOffline && !onlinePlayers.contains(ownerUUID)) {
                // With pausing on, graves of offline owners never age here, whatever their
                // recorded time.
                continue;
            }
            
            // toMinutes rounds down: with an expiry of 30, a grave 30 minutes 59 seconds old
            // counts as 30 and is removed, while one 29 minutes 59 seconds old is kept.
            long ageMinutes = TimeUnit.MILLISECONDS.toMinutes(currentTime - createTime);
            
            if (expirationTime > 0 && ageMinutes >= expirationTime) {
                // Collected first and removed after the loop, because removeGrave takes entries
                // out of graveTimes, which is being iterated here.
                expiredGraves.add(graveLoc);
            }
        }
        
        // Process expired graves
        for (Location graveLoc : expiredGraves) {
            // Each chest of a pair is removed on its own entry, with no pairing step.
            removeGrave(graveLoc, dropItemsOnExpire);
        }
        
        // Save data after removing graves
        if (!expiredGraves.isEmpty()) {
            saveGraveData();
        }
    }

    // Removes a grave and handles item drops
    private void removeGrave(Location graveLoc, boolean dropItems) {
        // Works whether or not the chest still stands: a missing chest skips the item handling,
        // but its records and label are still cleared.
        Block block = graveLoc.getBlock();
        
        if (block.getType() == Material.CHEST) {
            Chest chest = (Chest) block.getState();
            Inventory inv = chest.getInventory();
            
            if (dropItems) {
                // Drop all items naturally
                for (ItemStack item : inv.getContents()) {
                    if (item != null && item.getType() != Material.AIR) {
                        // Each non-empty slot drops as its own item at the chest's position.
                        graveLoc.getWorld().dropItemNaturally(graveLoc, item);
                    }
                }
            }
            
            // Clear the chest and remove it
            inv.clear();
            block.setType(Material.AIR);
        }
        
        // Remove hologram
        ArmorStand hologram = graveHolograms.get(graveLoc);
        if (hologram != null && !hologram.isDead()) {
            hologram.remove();
        }
        graveHolograms.remove(graveLoc);
        
        // Clean up all grave data
        UUID playerUUID = graves.get(graveLoc);
        graves.remove(graveLoc);
        graveTimes.remove(graveLoc);
        graveOfflineTime.remove(graveLoc);
        graveMessages.remove(graveLoc);
        
        // Removing a second chest leaves the list unchanged, since only lower chests are listed;
        // an emptied list is dropped so getPlayerGraves holds only owners with graves.
        if (playerUUID != null && playerGraves.containsKey(playerUUID)) {
            playerGraves.get(playerUUID).remove(graveLoc);
            if (playerGraves.get(playerUUID).isEmpty()) {
                playerGraves.remove(playerUUID);
            }
        }
    }

    // Creates a hologram above the grave
    private void createHologram(Location graveLoc, String message, String playerName) {
        // The offsets centre the label over the block and raise it 1.5 blocks above the chest's
        // base.
        Location hologramLoc = graveLoc.clone().add(0.5, 1.5, 0.5);
        
        ArmorStand hologram = (ArmorStand) graveLoc.getWorld().spawnEntity(hologramLoc, EntityType.ARMOR_STAND);
        hologram.setVisible(false);
        hologram.setGravity(false);
        hologram.setCanPickupItems(false);
        hologram.setCustomNameVisible(true);
        hologram.setCustomName(message);
        hologram.setMarker(true);
        hologram.setInvulnerable(true);
        
        graveHolograms.put(graveLoc, hologram);
    }
    
    // Updates time remaining on all holograms
    private void updateHolograms() {
        // Runs every 200 ticks, ten seconds at 20 ticks per second.
        if (!enableHolograms) return;
        
        long currentTime = System.currentTimeMillis();
        
        for (Map.Entry<Location, ArmorStand> entry : graveHolograms.entrySet()) {
            Location graveLoc = entry.getKey();
            ArmorStand hologram = entry.getValue();
            
            // Stands whose grave is gone or whose entity has died are skipped here and leave the
            // map only through removeGrave or cleanupGraves.
            if (hologram == null || hologram.isDead() || !graveTimes.containsKey(graveLoc)) continue;
            
            UUID ownerUUID = graves.get(graveLoc);
            String ownerName = getServer().getOfflinePlayer(ownerUUID).getName();
            // Rebuilt from the current template and owner name each time, so the "(2 Chests)"
            // suffix set by createGrave is replaced at the first refresh.
            String baseMessage = graveMessage.replace("%player%", ownerName);
            String timeInfo = "";
            
            // Calculate the grave's age
            long createTime = graveTimes.get(graveLoc);
            long ageMinutes = TimeUnit.MILLISECONDS.toMinutes(currentTime - createTime);
            
            // Show expiration time
            if (expirationTime > 0) {
                // Example: expiry 30 and age 12 minutes shows "[18m]"; at 30 minutes or more it
                // shows "[EXPIRED]" until checkGraves removes the chest, which it skips while
                // pausing is on and the owner is offline.
                long remainingMinutes = expirationTime - ageMinutes;
                if (remainingMinutes > 0) {
                    timeInfo = ChatColor.GREEN + " [" + remainingMinutes + "m]";
                } else {
                    timeInfo = ChatColor.RED + " [EXPIRED]";
                }
            }
            
            // Show public access status
            if (publicAccessTime > 0) {
                long timeUntilPublic = publicAccessTime - ageMinutes;
                if (timeUntilPublic <= 0) {
                    timeInfo += ChatColor.AQUA + " [PUBLIC]";
                } else if (timeUntilPublic <= 10) { // Show warning when close
                    timeInfo += ChatColor.YELLOW + " [" + timeUntilPublic + "m to public]";
                }
            }
            
            hologram.setCustomName(baseMessage + timeInfo);
        }
    }

    /**
     * Called two ticks after the owner clicks one of their grave chests.
     */
    private void checkGraveEmpty(Location chestLoc, Player player) {
        Block block = chestLoc.getBlock();
        // A chest that is gone by then has its records removed without dropping anything.
        if (block.getType() != Material.CHEST) {
            // Chest was broken, clean up
            if (graves.containsKey(chestLoc)) {
                removeGrave(chestLoc, false);
                saveGraveData();
            }
            return;
        }
        
        Chest chest = (Chest) block.getState();
        boolean isEmpty = true;
        
        // Stops at the first slot that holds an item.
        for (ItemStack item : chest.getInventory().getContents()) {
            if (item != null && item.getType() != Material.AIR) {
                isEmpty = false;
                break;
            }
        }
        
        if (isEmpty) {
            // Check for and remove paired chests
            UUID playerUUID = graves.get(chestLoc);
            boolean hasOtherChest = false;
            
            // A copy of the keys, since removeGrave below removes from graves.
            for (Location otherLoc : new ArrayList<>(graves.keySet())) {
                // Treats any grave of the same owner within 2 blocks in the same world as part of
                // this grave. The stacked second chest is exactly 1.0 away.
                if (!otherLoc.equals(chestLoc) && graves.get(otherLoc).equals(playerUUID)) {
                    // Check if it's adjacent (paired chest)
                    if (otherLoc.getWorld().equals(chestLoc.getWorld()) && chestLoc.distance(otherLoc) <= 2.0) {
                        Block otherBlock = otherLoc.getBlock();
                        // A partner whose block is no longer a chest is skipped and stays
                        // recorded.
                        if (otherBlock.getType() == Material.CHEST) {
                            Chest otherChest = (Chest) otherBlock.getState();
                            boolean otherEmpty = true;
                            
                            for (ItemStack item : otherChest.getInventory().getContents()) {
                                if (item != null && item.getType() != Material.AIR) {
                                    otherEmpty = false;
                                    break;
                                }
                            }
                            
                            // A partner that still holds items ends the scan, so later partners
                            // are not checked; this chest is still removed below and only the
                            // message changes.
                            if (!otherEmpty) {
                                hasOtherChest = true;
                                break;
                            } else {
                                // Both are empty, remove both
                                removeGrave(otherLoc, false);
                            }
                        }
                    }
                }
            }
            
            // Remove this grave
            removeGrave(chestLoc, false);
            
            // The success message is left out when a partner still holds items, even though this
            // chest has been removed.
            if (!hasOtherChest) {
                player.sendMessage(ChatColor.GREEN + "Empty grave collected! The chest(s) have been removed.");
            }
            
            // Save data after removing graves
            saveGraveData();
        }
    }

    /**
     * Re-reads config.yml and every cached setting; the economy provider and data file are not
     * touched, so turning economy on has no effect until setupEconomy runs at the next enable.
     */
    public void reloadPluginConfig() {
        reloadConfig();
        loadConfig();
        getLogger().info("GraveLootZ configuration reloaded!");
    }

    /**
     * graveIndex is 0-based into the owner's list of lower chests, in creation or load order;
     * returns false for an owner with no list or an index out of range.
     */
    public boolean forceRemoveGrave(UUID playerUUID, int graveIndex) {
        List<Location> playerGravesList = playerGraves.get(playerUUID);
        if (playerGravesList != null && graveIndex >= 0 && graveIndex < playerGravesList.size()) {
            Location graveLoc = playerGravesList.get(graveIndex);
            
            // Also check for paired chests
            List<Location> toRemove = new ArrayList<>();
            toRemove.add(graveLoc);
            
            // Collected first and removed after, because removeGrave changes graves. The same 2.0
            // radius as checkGraveEmpty means the chest above and any other grave of this owner
            // within 2 blocks go too.
            for (Location otherLoc : graves.keySet()) {
                if (!otherLoc.equals(graveLoc) && graves.get(otherLoc).equals(playerUUID)) {
                    if (otherLoc.getWorld().equals(graveLoc.getWorld()) && graveLoc.distance(otherLoc) <= 2.0) {
                        toRemove.add(otherLoc);
                    }
                }
            }
            
            for (Location loc : toRemove) {
                // Items in these chests are cleared, not dropped.
                removeGrave(loc, false);
            }
            
            saveGraveData();
            return true;
        }
        return false;
    }

    // Economy methods
    public boolean hasEconomy() {
        // Both are needed: economy is set only at enable, while a reload can switch enableEconomy
        // off.
        return economy != null && enableEconomy;
    }

    public Economy getEconomy() {
        return economy;
    }

    public double getTeleportCost() {
        return teleportCost;
    }

    public boolean chargePlayer(Player player, double amount) {
        // Without economy every charge succeeds and nothing is withdrawn.
        if (!hasEconomy()) return true;
        
        if (economy.has(player, amount)) {
            economy.withdrawPlayer(player, amount);
            return true;
        }
        return false;
    }

    public double getBalance(Player player) {
        // Reports 0 when economy is unavailable.
        if (!hasEconomy()) return 0;
        return economy.getBalance(player);
    }

    /**
     * These getters return the live maps and set, so callers act directly on the plugin's state,
     * and their changes are written at its next save.
     */
    public Map<Location, UUID> getGraves() {
        return graves;
    }

    public Map<UUID, List<Location>> getPlayerGraves() {
        return playerGraves;
    }

    public Map<Location, String> getGraveMessages() {
        return graveMessages;
    }

    public Map<Location, Long> getGraveTimes() {
        return graveTimes;
    }

    public boolean isPauseTimerOffline() {
        return pauseTimerOffline;
    }

    public Set<UUID> getOnlinePlayers() {
        return onlinePlayers;
    }

    /**
     * Drops records of graves whose block is no longer a chest and labels whose grave is gone or
     * whose entity is dead, then saves if anything changed. The return value counts both, so a
     * broken chest whose label is also dead counts twice.
     */
    public int cleanupGraves() {
        int removed = 0;
        List<Location> invalidGraves = new ArrayList<>();
        
        for (Location graveLoc : graves.keySet()) {
            Block block = graveLoc.getBlock();
            if (block.getType() != Material.CHEST) {
                invalidGraves.add(graveLoc);
            }
        }
        
        // Also clean up orphaned holograms
        List<Location> orphanedHolograms = new ArrayList<>();
        for (Map.Entry<Location, ArmorStand> entry : graveHolograms.entrySet()) {
            Location hologramLoc = entry.getKey();
            ArmorStand hologram = entry.getValue();
            // An orphaned label is removed from the world here but from the map only after the
            // loop, so graveHolograms is not changed while it is iterated.
            if (!graves.containsKey(hologramLoc) || hologram == null || hologram.isDead()) {
                orphanedHolograms.add(hologramLoc);
                if (hologram != null && !hologram.isDead()) {
                    hologram.remove();
                }
            }
        }
        
        for (Location graveLoc : invalidGraves) {
            // removeGrave also removes the label of each invalid grave.
            removeGrave(graveLoc, false);
            removed++;
        }
        
        for (Location hologramLoc : orphanedHolograms) {
            graveHolograms.remove(hologramLoc);
            removed++;
        }
        
        if (!invalidGraves.isEmpty() || !orphanedHolograms.isEmpty()) {
            saveGraveData();
        }
        
        return removed;
    }
    
    /**
     * Minutes; 0 or less means graves never become public.
     */
    public int getPublicAccessTime() {
        return publicAccessTime;
    }
}
