/*
 * Checks the edge cases the grave jobs rest on: chest overflow, when no grave is made, access by
 * others, expiry without drops, which saved graves a restart skips, refused and refunded
 * teleports, and the replies to bad input, console use and missing permissions. Each test builds
 * state through console lines, then reads blocks, dropped items, the plug-in's maps and players'
 * messages.
 */
package com.raltanex.gravelootz;

import static com.raltanex.gravelootz.TestServer.count;
import static org.bukkit.Material.AIR;
import static org.bukkit.Material.COBBLESTONE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules and branches the jobs rest on, related cases together. */
class GraveRulesTest {

    /**
     * YAML that turns the economy on, giving teleports the $10.0 cost the tests expect.
     */
    private static final String ECONOMY = "economy:\n  enabled: true\n";

    @TempDir
    File dir;

    /**
     * Sums stack amounts rather than counting entities, so one dropped stack of 64 gives 64.
     */
    private static int dropped(TestServer t, String world) {
        return t.server.getWorld(world).getEntities().stream().filter(entity -> entity.getType() == EntityType.DROPPED_ITEM)
            .mapToInt(entity -> ((Item) entity).getItemStack().getAmount()).sum();
    }

    @Test
    void overflowGoesToASecondChestOrDropsWhenTheBlockAboveIsTaken() throws Exception {
        TestServer t = new TestServer(dir, null).run("join alice", "give alice cobblestone 1792", "kill alice");
        // 1792 cobblestone is 28 stacks of 64: 27 fill the chest at 0 64 0 (1728) and the 28th
        // goes into a second chest directly above.
        assertEquals(27 * 64, count(t.chest(0, 64, 0), COBBLESTONE));
        assertEquals(64, count(t.chest(0, 65, 0), COBBLESTONE));
        t.assertSent("alice", "Your items have been stored across 2 chests!");
        // Stone at 10 65 10 leaves no room for a second chest, so the 28th stack lands on the
        // ground; it is the only drop in world.
        t.run("tp alice 10 64 10", "setblock 10 65 10 stone", "give alice cobblestone 1792", "kill alice");
        assertEquals(27 * 64, count(t.chest(10, 64, 10), COBBLESTONE));
        t.assertSent("alice", "Could not create second chest. Some items were dropped nearby!");
        assertEquals(64, dropped(t, "world"));
    }

    @Test
    void noGraveForAnEmptyInventoryADisabledWorldAMissingPermissionOrNoRoom() throws Exception {
        TestServer t = new TestServer(dir, "use-permissions: true\ndisabled-worlds:\n- world_nether\n");
        // An empty inventory leaves no grave and nothing to drop; the death in the disabled nether
        // drops its diamond there.
        t.run("join alice", "kill alice", "give alice diamond 1", "tp alice 0 64 0 world_nether", "kill alice");
        // Without gravelootz.use the diamond drops in world; the permission is then restored.
        t.run("perm alice gravelootz.use false", "give alice diamond 1", "kill alice", "perm alice gravelootz.use true");
        // Stone filling 6 blocks around 0 64 0, from y 58 to 70, leaves no room for a chest,
        // giving the failure message and the second diamond in world.
        t.run("fill -6 58 -6 6 70 6 stone", "tp alice 0 64 0", "give alice diamond 1", "kill alice");
        assertTrue(t.plugin.getGraves().isEmpty());
        t.assertSent("alice", "Failed to create a grave! Your items dropped normally.");
        assertEquals(1, dropped(t, "world_nether"));
        assertEquals(2, dropped(t, "world"));
    }

    @Test
    void graveOpensToAnyoneAfterPublicAccessTimeAndToAdminsBefore() throws Exception {
        TestServer t = new TestServer(dir, null).run("join alice", "join bob", "join carol", "op carol",
            "give alice diamond 5", "kill alice", "open carol 0 64 0");
        t.age(60);
        t.run("open bob 0 64 0");
        t.assertSent("bob", "Accessing alice's public grave.");
        // The console is read whole, so this also shows carol's earlier open was not cancelled.
        assertFalse(t.console().contains("The interaction was cancelled"));
    }

    @Test
    void expiredGraveDestroysItsItemsWhenDropIsOff() throws Exception {
        // With drop-items-on-expire off, the expired chest goes but nothing lands in world.
        TestServer t = new TestServer(dir, "drop-items-on-expire: false\n").run("join alice", "give alice diamond 5", "kill alice");
        t.age(30);
        t.server.tick(1200);
        assertEquals(AIR, t.block(0, 64, 0));
        assertEquals(0, dropped(t, "world"));
    }

    @Test
    void restartSkipsGravesInAnUnloadedWorldWithoutAChestOrMalformed() throws Exception {
        TestServer first = new TestServer(dir, null).run("join alice");
        for (int x = 0; x <= 30; x += 10) {
            first.run("tp alice " + x + " 64 " + x, "give alice diamond 1", "kill alice");
        }
        // Of the graves at 0, 10, 20 and 30, the one at 10 loses its chest, 20 gets an unknown
        // world and 30 a non-UUID owner.
        first.run("setblock 10 64 10 air");
        first.server.stop();
        File file = new File(dir, "plugins/GraveLootZ/graves.yml");
        YamlConfiguration data = YamlConfiguration.loadConfiguration(file);
        data.set("graves.world_20_64_20.world", "nowhere");
        data.set("graves.world_30_64_30.owner", "not-a-uuid");
        data.save(file);
        TestServer second = new TestServer(dir, null);
        assertEquals(List.of(new Location(second.world(), 0, 64, 0)), List.copyOf(second.plugin.getGraves().keySet()));
    }

    @Test
    void teleportIsRefusedWhenTheBalanceIsShortAndRefundedWhenNoSpotIsSafe() throws Exception {
        // A balance of 5 is below the 10.0 cost, so the teleport is refused and nothing is taken.
        TestServer t = new TestServer(dir, ECONOMY).run("join alice", "give alice diamond 5", "kill alice", "eco alice 5",
            "as alice graves tp 1");
        t.assertSent("alice", "You don't have enough money! Cost: $10.0, Your balance: $5.00");
        assertEquals(5.0, t.plugin.getBalance(t.server.player("alice")));
        // Stone over the 3 by 3 layer at y 65 around the grave leaves no spot, so the cost is
        // refunded and alice stays at spawn.
        t.run("eco alice 50", "fill -1 65 -1 1 65 1 stone", "as alice graves tp 1");
        t.assertSent("alice", "Teleportation failed. $10.0 has been refunded.");
        t.assertSent("alice", "Could not find a safe location near your grave!");
        assertEquals(50.0, t.plugin.getBalance(t.server.player("alice")));
        assertEquals(t.world().getSpawnLocation(), t.server.player("alice").getLocation());
    }

    @Test
    void badNumbersOutOfRangeNumbersAndNoGravesGetTheirMessages() throws Exception {
        TestServer t = new TestServer(dir, null).run("join alice", "join bob", "give alice diamond 5", "kill alice",
            "as alice graves tp x", "as alice graves info 2", "as bob graves remove 1");
        t.assertSent("alice", "Please enter a valid number!");
        t.assertSent("alice", "Invalid grave number! You have 1 graves.");
        t.assertSent("bob", "You don't have any active graves.");
    }

    @Test
    void consoleIsTurnedAwayFromAllButReloadAndReloadNeedsAdmin() throws Exception {
        TestServer t = new TestServer(dir, null).run("graves", "graves list", "join alice", "as alice graves reload");
        // Limit -1 keeps trailing empty parts, so pieces minus one counts every occurrence, even
        // at the end of the text; two means both console commands were refused.
        assertEquals(2, t.console().split("This command can only be used by players!", -1).length - 1);
        // A non-op player reaches the permission check instead of the players-only reply.
        t.assertSent("alice", "You don't have permission to reload the plugin!");
    }

    @Test
    void helpShowsAdminLinesToAdminsAndTheCostAndBalanceWithEconomy() throws Exception {
        TestServer t = new TestServer(dir, ECONOMY).run("join alice", "op alice", "eco alice 12.5", "join bob",
            "perm bob gravelootz.teleport false", "as alice graves help", "as bob graves help");
        t.assertSent("alice", "/graves list - List all graves on server (Admin)");
        t.assertSent("alice", "/graves tp <number> - Teleport to a grave (Cost: $10.0)");
        // The balance prints with two decimals: 12.5 becomes $12.50.
        t.assertSent("alice", "Your balance: $12.50");
        assertFalse(t.server.player("bob").getMessages().stream()
            .anyMatch(line -> line.startsWith("/graves list") || line.startsWith("/graves tp")));
    }
}
