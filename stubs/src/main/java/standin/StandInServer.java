// Part of the stand-in Minecraft server (see README.md), which runs plug-ins here in place of a real one.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * The host's part and no more: two flat worlds, players, events, commands, the scheduler and the
 * services manager, driven one console line at a time. Blocks, chest contents and the players seen
 * are kept in world-data.yml in the server folder across restarts.
 */
public class StandInServer implements Server, PluginManager, ServicesManager {

    static {
        if (System.getProperty("java.util.logging.SimpleFormatter.format") == null) {
            System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
        }
    }

    private final File folder;
    private final PrintStream out;
    private final Logger logger = Logger.getLogger("Minecraft");
    private final StandInScheduler scheduler = new StandInScheduler(logger);
    private final Map<String, StandInWorld> worlds = new LinkedHashMap<>();
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final List<Registration> registrations = new ArrayList<>();
    private final Map<Class<?>, RegisteredServiceProvider<?>> services = new HashMap<>();
    private final VaultStandIn vault = new VaultStandIn();
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            print(ChatColor.stripColor(message));
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    };
    private long tickMillis;
    private boolean running = true;

    private record Registration(Listener listener, Method method) {
    }

    public StandInServer(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        Bukkit.setServer(this);
        for (String name : new String[] {"world", "world_nether"}) {
            worlds.put(name, new StandInWorld(name));
        }
        YamlConfiguration data = YamlConfiguration.loadConfiguration(dataFile());
        data.getStringList("players").forEach(this::player);
        worlds.values().forEach(world -> world.load(data));
        // Vault comes first, so plug-ins that soft-depend on it find it enabled.
        vault.init(this, "Vault", new File(folder, "plugins/Vault"));
        plugins.put("Vault", vault);
    }

    /** Loads a plug-in jar (or classes folder) through its plugin.yml, as a server does. */
    @SuppressWarnings("unchecked")
    public Plugin loadPlugin(File file) throws IOException, ReflectiveOperationException {
        URLClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, getClass().getClassLoader());
        URL descriptionFile = loader.findResource("plugin.yml");
        if (descriptionFile == null) {
            throw new IllegalArgumentException(file + " holds no plugin.yml");
        }
        Map<String, Object> description;
        try (InputStream in = descriptionFile.openStream()) {
            description = new Yaml(new SafeConstructor(new LoaderOptions())).load(in);
        }
        String name = String.valueOf(description.get("name"));
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(String.valueOf(description.get("main")))
            .getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(folder, "plugins/" + name));
        // Only the command names are registered; Bukkit also registers each command's aliases from
        // plugin.yml.
        for (String command : ((Map<String, Object>) description.getOrDefault("commands", Map.of())).keySet()) {
            commands.put(command.toLowerCase(Locale.ROOT), new PluginCommand(command, plugin));
        }
        ((Map<String, Object>) description.getOrDefault("permissions", Map.of())).forEach((node, value) ->
            permissionDefaults.put(node, String.valueOf(((Map<String, Object>) value).getOrDefault("default", "op"))));
        plugins.put(name, plugin);
        return plugin;
    }

    public void enablePlugins() {
        for (Plugin plugin : new ArrayList<>(plugins.values())) {
            logger.info("Enabling " + plugin.getName());
            // Only a RuntimeException is caught, so an Error thrown by onEnable stops the server,
            // where Bukkit catches any Throwable and logs it.
            try {
                plugin.onEnable();
            } catch (RuntimeException e) {
                logger.log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), e);
            }
        }
    }

    /** Disables the plug-ins, last loaded first, and saves the worlds. */
    public void stop() {
        if (!running) return;
        running = false;
        List<Plugin> loaded = new ArrayList<>(plugins.values());
        Collections.reverse(loaded);
        // Disabling only calls onDisable; Bukkit also cancels the plug-in's tasks and unregisters
        // its listeners and services, which here stay in place.
        for (Plugin plugin : loaded) {
            logger.info("Disabling " + plugin.getName());
            try {
                plugin.onDisable();
            } catch (RuntimeException e) {
                logger.log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), e);
            }
        }
        YamlConfiguration data = new YamlConfiguration();
        data.set("players", players.values().stream().map(StandInPlayer::getName).toList());
        worlds.values().forEach(world -> world.save(data));
        try {
            data.save(dataFile());
        } catch (IOException e) {
            logger.severe("Could not save the worlds: " + e.getMessage());
        }
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            scheduler.tick();
        }
    }

    /** The player of that name, created offline when the server has not seen it yet. */
    public StandInPlayer player(String name) {
        return players.computeIfAbsent(name.toLowerCase(Locale.ROOT),
            key -> new StandInPlayer(this, name, StandInPlayer.offlineId(name)));
    }

    /** Runs one console line; a line that is none of the server's own runs as a command. */
    public void console(String line) {
        String[] a = line.trim().split("\\s+");
        try {
            switch (a[0].toLowerCase(Locale.ROOT)) {
                case "" -> { }
                case "join" -> join(player(a[1]));
                case "quit" -> quit(online(a[1]));
                case "op" -> player(a[1]).op = true;
                case "perm" -> player(a[1]).permissions.put(a[2], Boolean.parseBoolean(a[3]));
                case "give" -> {
                    if (!online(a[1]).getInventory().addItem(item(a, 2)).isEmpty()) print("Inventory full");
                }
                case "item" -> online(a[1]).getInventory().setItem(Integer.parseInt(a[2]), item(a, 3));
                case "tp" -> online(a[1]).teleport(location(a, 2, 5));
                case "setblock" -> location(a, 1, 5).getBlock().setType(material(a[4]));
                case "fill" -> fill(a);
                case "kill" -> kill(online(a[1]));
                case "open" -> interact(online(a[1]), location(a, 2, 5).getBlock(), false);
                case "take" -> interact(online(a[1]), location(a, 2, 5).getBlock(), true);
                case "as" -> dispatch(online(a[1]), line.trim().split("\\s+", 3)[2]);
                case "eco" -> vault.setBalance(player(a[1]).getUniqueId(), Double.parseDouble(a[2]));
                case "inv" -> printItems(a[1] + "'s inventory", online(a[1]).getInventory());
                case "block" -> printBlock(location(a, 1, 4).getBlock());
                case "entities" -> worlds.values().forEach(world -> world.getEntities().forEach(e -> print(e.toString())));
                case "wait" -> waitSeconds(Double.parseDouble(a[1]));
                case "stop" -> stop();
                default -> dispatch(console, line.trim());
            }
        } catch (RuntimeException e) {
            print("Could not run '" + line + "': " + e);
        }
    }

    /** Hands a command line to the executor of the plug-in command it names. */
    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.replaceFirst("^/", "").split("\\s+");
        PluginCommand command = getPluginCommand(parts[0]);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        return command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    private StandInPlayer online(String name) {
        StandInPlayer player = players.get(name.toLowerCase(Locale.ROOT));
        if (player == null || !player.isOnline()) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    private void join(StandInPlayer player) {
        if (player.isOnline()) return;
        player.online = true;
        player.teleport(getWorld("world").getSpawnLocation());
        print(player.getName() + " joined the game");
        callEvent(new PlayerJoinEvent(player));
    }

    private void quit(StandInPlayer player) {
        callEvent(new PlayerQuitEvent(player));
        player.online = false;
        print(player.getName() + " left the game");
    }

    // The drops are copies of every slot; those the handlers leave fall where the player died.
    private void kill(StandInPlayer player) {
        Inventory inventory = player.getInventory();
        List<ItemStack> drops = new ArrayList<>();
        for (ItemStack item : inventory.getContents()) {
            if (item != null) drops.add(item.clone());
        }
        print(player.getName() + " died");
        PlayerDeathEvent event = new PlayerDeathEvent(player, drops);
        callEvent(event);
        Location at = player.getLocation();
        event.getDrops().forEach(drop -> at.getWorld().dropItemNaturally(at, drop));
        if (!event.getKeepInventory()) {
            inventory.clear();
        }
        // Respawn is immediate and fires no PlayerRespawnEvent, unlike a real server, where the
        // player stays dead until respawning.
        player.teleport(getWorld("world").getSpawnLocation());
    }

    // A right-click on the block; take then moves what the chest holds into the player's inventory.
    private void interact(StandInPlayer player, Block block, boolean take) {
        PlayerInteractEvent event = new PlayerInteractEvent(player, block);
        callEvent(event);
        if (event.isCancelled()) {
            print("The interaction was cancelled");
            return;
        }
        if (block.getType() != Material.CHEST) return;
        Inventory chest = ((Chest) block.getState()).getInventory();
        for (int slot = 0; take && slot < chest.getSize(); slot++) {
            if (chest.getItem(slot) != null) {
                chest.setItem(slot, player.getInventory().addItem(chest.getItem(slot)).get(0));
            }
        }
        printItems("Chest at " + block.getX() + " " + block.getY() + " " + block.getZ(), chest);
    }

    private void fill(String[] a) {
        Location from = location(a, 1, 8);
        Location to = location(a, 4, 8);
        Material type = material(a[7]);
        for (int x = Math.min(from.getBlockX(), to.getBlockX()); x <= Math.max(from.getBlockX(), to.getBlockX()); x++) {
            for (int y = Math.min(from.getBlockY(), to.getBlockY()); y <= Math.max(from.getBlockY(), to.getBlockY()); y++) {
                for (int z = Math.min(from.getBlockZ(), to.getBlockZ()); z <= Math.max(from.getBlockZ(), to.getBlockZ()); z++) {
                    from.getWorld().getBlockAt(x, y, z).setType(type);
                }
            }
        }
    }

    private void waitSeconds(double seconds) {
        for (int i = 0; i < Math.round(seconds * 20); i++) {
            scheduler.tick();
            try {
                Thread.sleep(tickMillis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private void printBlock(Block block) {
        print("Block at " + block.getX() + " " + block.getY() + " " + block.getZ() + " in " + block.getWorld().getName()
            + ": " + block.getType());
        if (block.getType() == Material.CHEST) {
            printItems("Chest", ((Chest) block.getState()).getInventory());
        }
    }

    private void printItems(String title, Inventory inventory) {
        print(title + ":");
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item != null) {
                String name = item.getItemMeta().getDisplayName();
                print("  " + slot + ": " + item.getType() + " x " + item.getAmount()
                    + (name == null ? "" : " \"" + ChatColor.stripColor(name) + "\""));
            }
        }
    }

    private Location location(String[] a, int index, int worldIndex) {
        World world = getWorld(worldIndex < a.length ? a[worldIndex] : "world");
        if (world == null) {
            throw new IllegalArgumentException("No world named " + a[worldIndex]);
        }
        return new Location(world, Double.parseDouble(a[index]), Double.parseDouble(a[index + 1]),
            Double.parseDouble(a[index + 2]));
    }

    private ItemStack item(String[] a, int index) {
        return new ItemStack(material(a[index]), index + 1 < a.length ? Integer.parseInt(a[index + 1]) : 1);
    }

    private static Material material(String name) {
        Material material = Material.matchMaterial(name);
        if (material == null) {
            throw new IllegalArgumentException("Unknown material " + name);
        }
        return material;
    }

    void print(String line) {
        out.println(line);
    }

    boolean permissionDefault(String node, boolean op) {
        return switch (permissionDefaults.getOrDefault(node, "op").toLowerCase(Locale.ROOT)) {
            case "true" -> true;
            case "false" -> false;
            // Only these spellings mean not-op here; Bukkit also accepts forms such as !operator
            // and notadmin, which fall through to op in this stub.
            case "not op", "notop", "!op" -> !op;
            default -> op;
        };
    }

    private File dataFile() {
        return new File(folder, "world-data.yml");
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public ServicesManager getServicesManager() {
        return this;
    }

    @Override
    public StandInScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return players.values().stream().filter(StandInPlayer::isOnline).toList();
    }

    @Override
    public World getWorld(String name) {
        // The lookup is case-sensitive, where Bukkit lower-cases the name, so World with a capital
        // finds nothing here.
        return worlds.get(name);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        return players.values().stream().filter(player -> player.getUniqueId().equals(id)).findFirst()
            .orElseGet(() -> new StandInPlayer(this, null, id));
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    // Every public @EventHandler method whose one parameter is an event.
    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned, unlike Bukkit, which also registers private handlers
        // declared on the listener's class.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                registrations.add(new Registration(listener, method));
            }
        }
    }

    @Override
    public void callEvent(Event event) {
        // Handlers run in registration order whatever their EventPriority, and a cancelled event
        // still reaches handlers marked ignoreCancelled, unlike Bukkit.
        for (Registration registration : new ArrayList<>(registrations)) {
            if (!registration.method().getParameterTypes()[0].isInstance(event)) continue;
            try {
                registration.method().invoke(registration.listener(), event);
            } catch (InvocationTargetException e) {
                logger.log(Level.SEVERE, "Could not pass event " + event.getEventName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        // A later registration replaces the earlier one whatever its priority, where Bukkit keeps
        // every provider and returns the highest-priority one.
        services.put(service, new RegisteredServiceProvider<>(service, provider, priority, plugin));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return (RegisteredServiceProvider<T>) services.get(service);
    }

    /** Starts the server in the folder given (default "server") with the jars in its plugins folder. */
    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File(args.length > 0 ? args[0] : "server"), System.out);
        server.tickMillis = 50;
        File[] jars = new File(server.folder, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        jars = jars == null ? new File[0] : jars;
        // Plug-ins load and enable in file-name order with depend and softdepend in plugin.yml
        // ignored, where Bukkit orders loading by them.
        Arrays.sort(jars);
        for (File jar : jars) {
            server.loadPlugin(jar);
        }
        server.enablePlugins();
        server.print("Done. Type a command, or stop.");
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (IOException e) {
                server.logger.warning("Console closed: " + e.getMessage());
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        long nextTick = System.currentTimeMillis();
        while (server.running) {
            long now = System.currentTimeMillis();
            if (now >= nextTick) {
                server.scheduler.tick();
                nextTick += server.tickMillis;
                continue;
            }
            String line = lines.poll(nextTick - now, TimeUnit.MILLISECONDS);
            if (line != null) {
                server.print("> " + line);
                server.console(line);
                nextTick = Math.max(nextTick, System.currentTimeMillis());
            }
        }
    }
}
