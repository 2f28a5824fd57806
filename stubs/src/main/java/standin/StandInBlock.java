// Part of the stand-in Minecraft server (see README.md), which runs plug-ins here in place of a real one.
package standin;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.inventory.Inventory;

/** A view of one block position; its type and a chest's inventory live in the world. */
public class StandInBlock implements Block, BlockState {

    protected final StandInWorld world;
    protected final int x;
    protected final int y;
    protected final int z;

    StandInBlock(StandInWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public Material getType() {
        return world.getTypeAt(x, y, z);
    }

    @Override
    public void setType(Material type) {
        world.setTypeAt(x, y, z, type);
    }

    @Override
    public BlockState getState() {
        return getType() == Material.CHEST ? new ChestState(world, x, y, z) : this;
    }

    @Override
    public Block getBlock() {
        return this;
    }

    // The block's corner, with yaw and pitch 0.
    @Override
    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getY() {
        return y;
    }

    @Override
    public int getZ() {
        return z;
    }

    static final class ChestState extends StandInBlock implements Chest {

        ChestState(StandInWorld world, int x, int y, int z) {
            super(world, x, y, z);
        }

        @Override
        public Inventory getInventory() {
            return world.getChestAt(x, y, z);
        }
    }
}
