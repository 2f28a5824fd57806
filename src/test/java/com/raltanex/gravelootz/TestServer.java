/*
 * Starts one StandInServer on a folder with its console output captured in memory, after writing
 * an optional config.yml, then loads and enables GraveLootZ from target/classes. Tests chain run
 * calls to send console lines and then use the helpers to read world's blocks, chests and
 * entities, check players' messages and backdate grave timers.
 */
package com.raltanex.gravelootz;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Chest;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

import standin.StandInServer;

/**
 * Starts the stand-in server on a folder and loads the plug-in from target/classes through its
 * plugin.yml, as a server loads it.
 */
class TestServer {

    final StandInServer server;
    final GraveLootZ plugin;
    private final ByteArrayOutputStream console = new ByteArrayOutputStream();

    /** config, when given, is written as the data folder's config.yml before the plug-in loads. */
    TestServer(File folder, String config) throws Exception {
        // The file must exist before the server starts so the plug-in reads it at load.
        if (config != null) {
            writeConfig(folder, config);
        }
        server = new StandInServer(folder, new PrintStream(console, true));
        plugin = (GraveLootZ) server.loadPlugin(new File("target/classes"));
        server.enablePlugins();
    }

    /**
     * Also used after start, as in the reload test; writeString replaces any existing file.
     */
    static void writeConfig(File folder, String config) throws IOException {
        File file = new File(folder, "plugins/GraveLootZ/config.yml");
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), config);
    }

    /**
     * Returns this so console lines and further calls can be chained.
     */
    TestServer run(String... lines) {
        for (String line : lines) {
            server.console(line);
        }
        return this;
    }

    void assertSent(String player, String message) {
        List<String> sent = server.player(player).getMessages();
        assertTrue(sent.contains(message), () -> player + " was not sent \"" + message + "\" but " + sent);
    }

    String console() {
        return console.toString();
    }

    World world() {
        return server.getWorld("world");
    }

    Material block(int x, int y, int z) {
        return world().getBlockAt(x, y, z).getType();
    }

    Inventory chest(int x, int y, int z) {
        // Throws ClassCastException when the block is not a chest, failing the test.
        return ((Chest) world().getBlockAt(x, y, z).getState()).getInventory();
    }

    List<Entity> entities(EntityType type) {
        return world().getEntities().stream().filter(entity -> entity.getType() == type).toList();
    }

    /**
     * Empty slots are null and skipped.
     */
    static int count(Inventory inventory, Material type) {
        int amount = 0;
        for (ItemStack item : inventory.getContents()) {
            amount += item != null && item.getType() == type ? item.getAmount() : 0;
        }
        return amount;
    }

    /** Makes every grave older by the minutes given, as the timers read System.currentTimeMillis. */
    void age(long minutes) {
        // At 60,000 ms per minute, age(30) moves each stored time back by 1,800,000 ms, changing
        // the plug-in's map in place.
        plugin.getGraveTimes().replaceAll((location, time) -> time - minutes * 60_000);
    }
}
