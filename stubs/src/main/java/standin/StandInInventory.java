// Part of the stand-in Minecraft server (see README.md), which runs plug-ins here in place of a real one.
package standin;

import java.util.Arrays;
import java.util.HashMap;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * A chest's 27 slots, or a player's 41 laid out as on a server: storage 0-35, armour 36-39, off
 * hand 40.
 */
public class StandInInventory implements PlayerInventory {

    private final ItemStack[] slots;

    public StandInInventory(int size) {
        slots = new ItemStack[size];
    }

    @Override
    public int getSize() {
        return slots.length;
    }

    @Override
    public ItemStack getItem(int index) {
        return slots[index];
    }

    @Override
    public void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.getType().isAir() ? null : item;
    }

    // Fills partial stacks first, then empty storage slots; what did not fit comes back by argument index.
    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            // A null item fails here with a NullPointerException, where Bukkit rejects it with an
            // IllegalArgumentException.
            ItemStack rest = items[i].clone();
            int max = rest.getMaxStackSize();
            for (int pass = 0; pass < 2; pass++) {
                for (int slot = 0; slot < storageSize() && rest.getAmount() > 0; slot++) {
                    ItemStack held = slots[slot];
                    if (pass == 0 && held != null && held.isSimilar(rest) && held.getAmount() < max) {
                        int moved = Math.min(max - held.getAmount(), rest.getAmount());
                        held.setAmount(held.getAmount() + moved);
                        rest.setAmount(rest.getAmount() - moved);
                    } else if (pass == 1 && held == null && max > 0) {
                        ItemStack placed = rest.clone();
                        placed.setAmount(Math.min(max, rest.getAmount()));
                        slots[slot] = placed;
                        rest.setAmount(rest.getAmount() - placed.getAmount());
                    }
                }
            }
            if (rest.getAmount() > 0) {
                leftover.put(i, rest);
            }
        }
        return leftover;
    }

    @Override
    public ItemStack[] getContents() {
        return slots.clone();
    }

    @Override
    public ItemStack[] getStorageContents() {
        return Arrays.copyOf(slots, storageSize());
    }

    @Override
    public ItemStack[] getArmorContents() {
        return Arrays.copyOfRange(slots, 36, 40);
    }

    @Override
    public ItemStack getItemInOffHand() {
        return slots[40] != null ? slots[40] : new ItemStack(Material.AIR);
    }

    @Override
    public void clear() {
        Arrays.fill(slots, null);
    }

    private int storageSize() {
        return slots.length == 41 ? 36 : slots.length;
    }
}
