/*
 * Runs the GraveLootZ plug-in through console lines on a TestServer and checks graves made on
 * death, owner-only access, expiry and its offline pause, holograms, saving across a restart and
 * each /graves subcommand. Most tests start from deadAlice, after which alice's five diamonds are
 * expected in a chest at 0 64 0 of world. TestServer.age backdates the stored grave times, with
 * ticks added where the plug-in is expected to react. Assertions read blocks, entities, the
 * plug-in's maps, console text and players' messages.
 */
package com.raltanex.gravelootz;

import static com.raltanex.gravelootz.TestServer.count;
import static org.bukkit.Material.AIR;
import static org.bukkit.Material.CHEST;
import static org.bukkit.Material.DIAMOND;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.PlayerInventory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One test for each job the plug-in offers, through the plug-in as the server loads it. */
class GraveJobsTest {

    /**
     * JUnit gives each test a new empty folder, so a second TestServer on the same folder reads
     * what the first one saved.
     */
    @TempDir
    File dir;

    /**
     * A null config writes no config.yml, leaving the plug-in its defaults.
     */
    private TestServer deadAlice(String config) throws Exception {
        return new TestServer(dir, config).run("join alice", "give alice diamond 5", "kill alice");
    }

    /**
     * Reads the first armor stand in world, so callers rely on a single hologram; colours are
     * stripped, leaving e.g. [alice's Grave].
     */
    private static String hologram(TestServer t) {
        return ChatColor.stripColor(t.entities(EntityType.ARMOR_STAND).get(0).getCustomName());
    }

    @Test
    void enableWritesItsFilesAndDisableRemovesHologramsAndSavesGraves() throws Exception {
        TestServer t = deadAlice(null);
        File data = new File(dir, "plugins/GraveLootZ");
        assertTrue(new File(data, "config.yml").isFile());
        assertEquals(1, t.entities(EntityType.ARMOR_STAND).size());
        // Backdating before the stop makes the saved createTime differ from creation, so the check
        // shows the aged value is saved.
        t.age(5);
        t.server.stop();
        assertTrue(t.entities(EntityType.ARMOR_STAND).isEmpty());
        long createTime = YamlConfiguration.loadConfiguration(new File(data, "graves.yml")).getLong("graves.world_0_64_0.createTime");
        assertEquals(t.plugin.getGraveTimes().values().iterator().next(), createTime);
    }

    @Test
    void deathStoresEveryItemOnceWithHologramMessagesAndCompass() throws Exception {
        // Besides five diamonds, slots 36 to 39 get the four armor pieces and slot 40, the
        // off-hand, a shield.
        TestServer t = new TestServer(dir, null).run("join alice", "give alice diamond 5", "item alice 36 diamond_boots",
            "item alice 37 diamond_leggings", "item alice 38 diamond_chestplate", "item alice 39 diamond_helmet",
            "item alice 40 shield", "kill alice");
        assertEquals(5, count(t.chest(0, 64, 0), DIAMOND));
        for (Material worn : List.of(Material.DIAMOND_BOOTS, Material.DIAMOND_LEGGINGS, Material.DIAMOND_CHESTPLATE,
                Material.DIAMOND_HELMET, Material.SHIELD)) {
            // A count of exactly 1 per piece would catch a worn item stored twice.
            assertEquals(1, count(t.chest(0, 64, 0), worn), worn::name);
        }
        assertTrue(t.entities(EntityType.DROPPED_ITEM).isEmpty());
        assertEquals("[alice's Grave]", hologram(t));
        t.assertSent("alice", "Grave location: X: 0, Y: 64, Z: 0");
        t.assertSent("alice", "Your grave will expire in 30 minutes. (timer pauses when you're offline)");
        PlayerInventory inventory = t.server.player("alice").getInventory();
        // Right after death slot 0 is empty; the compass is expected there only after one more
        // tick.
        assertNull(inventory.getItem(0));
        t.server.tick(1);
        assertEquals(ChatColor.GOLD + "Grave Finder", inventory.getItem(0).getItemMeta().getDisplayName());
    }

    @Test
    void onlyTheOwnerOpensAFreshGrave() throws Exception {
        TestServer t = deadAlice(null).run("join bob", "open bob 0 64 0");
        // Bob is refused and told the 60-minute wait until the grave turns public.
        t.assertSent("bob", "This grave belongs to alice!");
        t.assertSent("bob", "It will become public in 60 minutes.");
        // The whole console log is searched for the cancellation line.
        assertTrue(t.console().contains("The interaction was cancelled"));
        t.run("open alice 0 64 0");
        // Alice's own open succeeds, and the contents printed last show slot 0 with 5 diamonds.
        assertTrue(t.console().trim().endsWith("0: DIAMOND x 5"));
    }

    @Test
    void emptyingATwoChestGraveRemovesBothChests() throws Exception {
        // Alice's world death puts 1792 cobblestone into a 27-slot chest (1728) and a second chest
        // above (64); bob's and alice's nether graves stay untouched.
        TestServer t = new TestServer(dir, null).run("join bob", "give bob diamond 1", "tp bob 20 64 20", "kill bob",
            "join alice", "tp alice 0 64 0 world_nether", "give alice stone 1", "kill alice", "tp alice 0 64 0 world",
            "give alice cobblestone 1792", "kill alice", "take alice 0 64 0", "take alice 0 65 0");
        t.server.tick(2);
        assertEquals(AIR, t.block(0, 64, 0));
        assertEquals(AIR, t.block(0, 65, 0));
        t.assertSent("alice", "Empty grave collected! The chest(s) have been removed.");
        assertEquals(CHEST, t.block(20, 64, 20));
        // Size 2 shows only the emptied grave went, though alice's nether grave has the same
        // coordinates.
        assertEquals(2, t.plugin.getGraves().size(), "bob's grave and alice's grave in the other world stay");
    }

    @Test
    void expiredGraveDropsItsItems() throws Exception {
        TestServer t = deadAlice(null);
        t.age(30);
        t.server.tick(1200);
        assertEquals(AIR, t.block(0, 64, 0));
        assertTrue(t.entities(EntityType.ARMOR_STAND).isEmpty());
        Item dropped = (Item) t.entities(EntityType.DROPPED_ITEM).get(0);
        assertEquals(5, dropped.getItemStack().getAmount());
    }

    @Test
    void timerPausesWhileTheOwnerIsOffline() throws Exception {
        TestServer t = deadAlice(null).run("quit alice");
        t.age(45);
        t.server.tick(1200);
        assertEquals(CHEST, t.block(0, 64, 0));
        long aged = t.plugin.getGraveTimes().values().iterator().next();
        Thread.sleep(50);
        t.run("join alice");
        // Alice was offline at least 50 ms of real time, and joining must push her grave time
        // forward by at least that much.
        assertTrue(t.plugin.getGraveTimes().values().iterator().next() - aged >= 50);
        // Back online, the grave is still about 45 minutes old, so it expires.
        t.server.tick(1200);
        assertEquals(AIR, t.block(0, 64, 0));
    }

    @Test
    void hologramShowsTimeLeftAndPublicStatus() throws Exception {
        TestServer t = deadAlice(null);
        // After 25 of 30 minutes, 5m remain.
        t.age(25);
        t.server.tick(200);
        assertEquals("[alice's Grave] [5m]", hologram(t));
        // At 55 minutes the grave has expired, 5 minutes short of the 60-minute public time.
        t.age(30);
        t.server.tick(200);
        assertEquals("[alice's Grave] [EXPIRED] [5m to public]", hologram(t));
        // At 65 minutes both limits are passed.
        t.age(10);
        t.server.tick(200);
        assertEquals("[alice's Grave] [EXPIRED] [PUBLIC]", hologram(t));
    }

    @Test
    void gravesSurviveARestart() throws Exception {
        TestServer first = deadAlice(null).run("quit alice");
        first.age(10);
        long createTime = first.plugin.getGraveTimes().values().iterator().next();
        first.server.stop();
        TestServer second = new TestServer(dir, null);
        Location grave = new Location(second.world(), 0, 64, 0);
        assertEquals(1, second.plugin.getGraves().size());
        assertEquals(second.server.player("alice").getUniqueId(), second.plugin.getGraves().get(grave));
        assertEquals(createTime, second.plugin.getGraveTimes().get(grave));
        assertEquals(ChatColor.DARK_GRAY + "[" + ChatColor.GOLD + "alice's Grave" + ChatColor.DARK_GRAY + "]",
            second.plugin.getGraveMessages().get(grave));
        assertEquals(5, count(second.chest(0, 64, 0), DIAMOND));
        // The 20 ms sleep makes the offline span measurable, so the shift shows as a strict
        // increase.
        Thread.sleep(20);
        second.run("join alice");
        assertTrue(second.plugin.getGraveTimes().get(grave) > createTime, "the saved offline time shifts the grave on join");
    }

    @Test
    void gravesListsOwnGravesWithTimeLeft() throws Exception {
        TestServer t = deadAlice(null).run("as alice graves");
        t.assertSent("alice", "Your graves (1):");
        t.assertSent("alice", "[1] X: 0, Y: 64, Z: 0 (in world) [30m left]");
        t.age(30);
        t.run("as alice graves");
        t.assertSent("alice", "[1] X: 0, Y: 64, Z: 0 (in world) [EXPIRED]");
    }

    @Test
    void teleportChargesAndMovesNextToTheGrave() throws Exception {
        // The config text turns the economy on; eco gives alice a balance of 100.
        TestServer t = deadAlice("economy:\n  enabled: true\n").run("eco alice 100", "as alice graves tp 1");
        t.assertSent("alice", "$10.0 has been deducted from your account.");
        t.assertSent("alice", "Teleported to your grave!");
        assertEquals(new Location(t.world(), 0, 65, 0), t.server.player("alice").getLocation());
        // 100 less the 10.0 cost leaves 90.0.
        assertEquals(90.0, t.plugin.getEconomy().getBalance(t.server.player("alice")));
    }

    @Test
    void infoShowsTheGraveInDetail() throws Exception {
        // A balance of 5 is below the 10.0 teleport cost.
        TestServer t = deadAlice("economy:\n  enabled: true\n").run("eco alice 5", "as alice graves info 1");
        List<String> sent = t.server.player("alice").getMessages();
        // The cost prints with one decimal, the balance with two.
        assertEquals(List.of("==== Grave #1 Info ====", "Location: X: 0, Y: 64, Z: 0", "World: world", "Age: 0 minutes",
            "Expires in: 30 minutes", "Timer is running (you're online)", "Public access in: 60 minutes",
            "Teleport cost: $10.0", "You cannot afford to teleport (Balance: $5.00)"), sent.subList(sent.size() - 9, sent.size()));
    }

    @Test
    void publicListsGravesPastPublicAccessTime() throws Exception {
        TestServer t = deadAlice(null).run("join bob", "as bob graves public");
        t.assertSent("bob", "There are no public graves available.");
        t.age(60);
        t.run("as bob graves public");
        t.assertSent("bob", "Public graves (1):");
        t.assertSent("bob", "[1] alice's grave X: 0, Y: 64, Z: 0 (world)");
    }

    @Test
    void removeTakesAwayTheGraveAndItsSecondChest() throws Exception {
        // Alice's first grave spans two chests in world; remove 1 is expected to take that one.
        TestServer t = new TestServer(dir, null).run("join alice", "give alice cobblestone 1792", "kill alice",
            "tp alice 0 64 0 world_nether", "give alice stone 1", "kill alice", "as alice graves remove 1");
        t.assertSent("alice", "Grave #1 has been removed from your list.");
        assertEquals(AIR, t.block(0, 64, 0));
        assertEquals(AIR, t.block(0, 65, 0));
        // entities covers world only, so the nether grave's hologram is outside this check.
        assertEquals(1, t.plugin.getGraves().size(), "the grave in the other world stays");
        assertTrue(t.entities(EntityType.ARMOR_STAND).isEmpty());
    }

    @Test
    void listShowsEveryGraveToAdmins() throws Exception {
        TestServer t = deadAlice(null).run("join admin", "op admin", "as admin graves list", "as alice graves list");
        t.assertSent("admin", "All graves on the server (1):");
        t.assertSent("admin", "[1] alice's grave X: 0, Y: 64, Z: 0 (world) [60m until public]");
        t.assertSent("alice", "You don't have permission to list all graves!");
    }

    @Test
    void cleanRemovesGravesWithoutChestsAndOrphanedHolograms() throws Exception {
        // Setting 0 64 0 to air removes alice's chest while her grave stays recorded.
        TestServer t = deadAlice(null).run("join bob", "give bob diamond 1", "tp bob 20 64 20", "kill bob", "setblock 0 64 0 air");
        Entity bobsHologram = t.entities(EntityType.ARMOR_STAND).stream()
            .filter(stand -> stand.getCustomName().contains("bob")).findFirst().get();
        // With bob's stand gone, bob's grave lacks only a hologram and is expected to stay.
        bobsHologram.remove();
        t.run("join admin", "op admin", "as admin graves clean");
        t.assertSent("admin", "Cleaned up 2 invalid graves and holograms.");
        assertEquals(List.of(new Location(t.world(), 20, 64, 20)), List.copyOf(t.plugin.getGraves().keySet()));
        assertTrue(t.entities(EntityType.ARMOR_STAND).isEmpty());
    }

    @Test
    void reloadFromTheConsoleRereadsConfig() throws Exception {
        TestServer t = new TestServer(dir, null);
        // Rewritten after start, so the 5-minute expiry applies only through the console reload.
        TestServer.writeConfig(dir, "grave-expiration-time: 5\n");
        t.run("graves reload", "join alice", "give alice diamond 5", "kill alice");
        assertTrue(t.console().contains("GraveLootZ configuration reloaded successfully!"));
        t.assertSent("alice", "Your grave will expire in 5 minutes. (timer pauses when you're offline)");
    }

    @Test
    void helpListsTheCommandsForHelpUnknownAndIncompleteSubcommands() throws Exception {
        // help, an unknown subcommand and info without a number each send alice the same eight
        // lines.
        TestServer t = new TestServer(dir, null).run("join alice", "as alice graves help", "as alice graves foo",
            "as alice graves info");
        List<String> help = List.of("==== GraveLootZ Commands ====", "/graves - List your active graves",
            "/graves info <number> - Show detailed grave information", "/graves public - List graves open to public access",
            "/graves remove <number> - Manually remove a grave from your list", "/graves tp <number> - Teleport to a grave",
            "/graves help - Show this help message", "Graves become public after 60 minutes");
        List<String> sent = t.server.player("alice").getMessages();
        // The slices start at 0, so joining must send alice no messages before the first help.
        assertEquals(help, sent.subList(0, 8));
        assertEquals(help, sent.subList(8, 16));
        assertEquals(help, sent.subList(16, 24));
    }
}
