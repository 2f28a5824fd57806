// Part of the stand-in Minecraft server (see README.md), which runs plug-ins here in place of a real one.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

/** A flat world (stone below y 63, grass block at 63, air above) that holds only changed blocks. */
public class StandInWorld implements World {

    private final String name;
    private final Map<String, Material> blocks = new LinkedHashMap<>();
    private final Map<String, StandInInventory> chests = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();

    StandInWorld(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    // By name, so maps keyed by location iterate in the same order on every run.
    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        return new StandInBlock(this, x, y, z);
    }

    Material getTypeAt(int x, int y, int z) {
        return blocks.getOrDefault(key(x, y, z), y < 63 ? Material.STONE : y == 63 ? Material.GRASS_BLOCK : Material.AIR);
    }

    // A chest gets a live 27-slot inventory; any other type drops the chest's contents with it.
    void setTypeAt(int x, int y, int z, Material type) {
        String key = key(x, y, z);
        blocks.put(key, type);
        if (type == Material.CHEST) {
            chests.putIfAbsent(key, new StandInInventory(27));
        } else {
            chests.remove(key);
        }
    }

    StandInInventory getChestAt(int x, int y, int z) {
        return chests.get(key(x, y, z));
    }

    @Override
    public Location getSpawnLocation() {
        return new Location(this, 0.5, 64, 0.5, 90.0f, 0.0f);
    }

    @Override
    public List<Entity> getEntities() {
        return new ArrayList<>(entities);
    }

    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        // The drop lands at the exact location, where Bukkit's dropItemNaturally shifts it by a
        // small random offset.
        StandInEntity.ItemEntity entity = new StandInEntity.ItemEntity(location.clone(), item.clone());
        entities.add(entity);
        return entity;
    }

    @Override
    public Entity spawnEntity(Location location, EntityType type) {
        // Only armour stands can be spawned here; Bukkit spawns any spawnable entity type.
        if (type != EntityType.ARMOR_STAND) {
            throw new IllegalArgumentException("The stand-in world cannot spawn " + type);
        }
        Entity entity = new StandInEntity.ArmorStandEntity(location.clone());
        entities.add(entity);
        return entity;
    }

    void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    // Each chest's filled slots are kept as "MATERIAL AMOUNT"; item names and lore are not kept.
    void save(ConfigurationSection data) {
        String path = "worlds." + name;
        blocks.forEach((key, type) -> data.set(path + ".blocks." + key, type.name()));
        chests.forEach((key, inventory) -> {
            for (int slot = 0; slot < inventory.getSize(); slot++) {
                ItemStack item = inventory.getItem(slot);
                if (item != null) {
                    data.set(path + ".chests." + key + "." + slot, item.getType() + " " + item.getAmount());
                }
            }
        });
    }

    void load(ConfigurationSection data) {
        ConfigurationSection saved = data.getConfigurationSection("worlds." + name + ".blocks");
        for (String key : saved == null ? List.<String>of() : saved.getKeys(false)) {
            String[] xyz = key.split(",");
            setTypeAt(Integer.parseInt(xyz[0]), Integer.parseInt(xyz[1]), Integer.parseInt(xyz[2]),
                Material.valueOf(saved.getString(key)));
        }
        saved = data.getConfigurationSection("worlds." + name + ".chests");
        for (String key : saved == null ? List.<String>of() : saved.getKeys(false)) {
            ConfigurationSection slots = saved.getConfigurationSection(key);
            for (String slot : slots.getKeys(false)) {
                String[] item = slots.getString(slot).split(" ");
                chests.get(key).setItem(Integer.parseInt(slot), new ItemStack(Material.valueOf(item[0]), Integer.parseInt(item[1])));
            }
        }
    }

    private static String key(int x, int y, int z) {
        return x + "," + y + "," + z;
    }
}
