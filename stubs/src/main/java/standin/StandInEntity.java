// Part of the stand-in Minecraft server (see README.md), which runs plug-ins here in place of a real one.
package standin;

import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

/** An entity in a stand-in world: a position, a custom name and the flags set on it. */
public abstract class StandInEntity implements Entity {

    private final UUID id;
    private Location location;
    private String customName;
    private boolean dead;
    protected final Map<String, Boolean> flags = new TreeMap<>();

    protected StandInEntity(UUID id, Location location) {
        this.id = id;
        this.location = location;
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public boolean teleport(Location location) {
        // Always succeeds, even on a removed entity, where a server refuses a dead entity or one
        // carrying passengers.
        this.location = location.clone();
        return true;
    }

    @Override
    public void remove() {
        dead = true;
        ((StandInWorld) getWorld()).removeEntity(this);
    }

    @Override
    public boolean isDead() {
        return dead;
    }

    @Override
    public void setGravity(boolean gravity) {
        flags.put("gravity", gravity);
    }

    @Override
    public void setInvulnerable(boolean flag) {
        flags.put("invulnerable", flag);
    }

    @Override
    public void setCustomNameVisible(boolean flag) {
        flags.put("nameVisible", flag);
    }

    @Override
    public void setCustomName(String name) {
        customName = name;
    }

    @Override
    public String getCustomName() {
        return customName;
    }

    @Override
    public void sendMessage(String message) {
    }

    @Override
    public boolean hasPermission(String name) {
        // Always false; on a server, permissions whose default is true are granted even to
        // entities that are not operators.
        return false;
    }

    @Override
    public String getName() {
        return customName != null ? customName : getType().name();
    }

    @Override
    public String toString() {
        return getType() + " at " + getWorld().getName() + " " + location.getX() + " " + location.getY() + " "
            + location.getZ() + (customName == null ? "" : " named \"" + ChatColor.stripColor(customName) + "\"")
            + (flags.isEmpty() ? "" : " " + flags);
    }

    static final class ArmorStandEntity extends StandInEntity implements ArmorStand {

        ArmorStandEntity(Location location) {
            super(UUID.randomUUID(), location);
        }

        @Override
        public EntityType getType() {
            return EntityType.ARMOR_STAND;
        }

        @Override
        public void setVisible(boolean visible) {
            flags.put("visible", visible);
        }

        @Override
        public void setMarker(boolean marker) {
            flags.put("marker", marker);
        }

        @Override
        public void setCanPickupItems(boolean pickup) {
            flags.put("canPickupItems", pickup);
        }
    }

    static final class ItemEntity extends StandInEntity implements Item {

        private final ItemStack item;

        ItemEntity(Location location, ItemStack item) {
            super(UUID.randomUUID(), location);
            this.item = item;
        }

        @Override
        public EntityType getType() {
            return EntityType.DROPPED_ITEM;
        }

        @Override
        public ItemStack getItemStack() {
            return item;
        }

        @Override
        public String toString() {
            return super.toString() + ": " + item.getType() + " x " + item.getAmount();
        }
    }
}
