// Stand-in for the Bukkit API, which no registry reached here serves (see README.md).
package org.bukkit.inventory;

import java.util.HashMap;

public interface Inventory {

    int getSize();

    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);

    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    ItemStack[] getContents();

    ItemStack[] getStorageContents();

    void clear();
}
