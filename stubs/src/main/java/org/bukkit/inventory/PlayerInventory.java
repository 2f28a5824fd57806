// Stand-in for the Bukkit API, which no registry reached here serves (see README.md).
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {

    ItemStack[] getArmorContents();

    ItemStack getItemInOffHand();
}
