// Part of the stand-in Minecraft server (see README.md), which runs plug-ins here in place of a real one.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.PlayerInventory;

/** A player known to the server, online or not; what it is sent is kept and printed. */
public class StandInPlayer extends StandInEntity implements Player {

    private final StandInServer server;
    private final String name;
    private final StandInInventory inventory = new StandInInventory(41);
    private final List<String> messages = new ArrayList<>();
    final Map<String, Boolean> permissions = new HashMap<>();
    boolean online;
    boolean op;

    StandInPlayer(StandInServer server, String name, UUID id) {
        super(id, server.getWorld("world").getSpawnLocation());
        this.server = server;
        this.name = name;
    }

    // The UUID an offline-mode server gives a name.
    static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public EntityType getType() {
        return EntityType.PLAYER;
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public void setCanPickupItems(boolean pickup) {
    }

    @Override
    public void sendMessage(String message) {
        String text = ChatColor.stripColor(message);
        messages.add(text);
        server.print("[" + name + "] " + text);
    }

    // A node set for this player wins; otherwise plugin.yml's default, op for nodes it lacks.
    @Override
    public boolean hasPermission(String node) {
        Boolean set = permissions.get(node);
        return set != null ? set : server.permissionDefault(node, op);
    }

    /** Every message this player was sent, colour codes stripped. */
    public List<String> getMessages() {
        return messages;
    }
}
