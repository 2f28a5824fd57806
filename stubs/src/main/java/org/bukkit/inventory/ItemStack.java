// Stand-in for the Bukkit API, which no registry reached here serves (see README.md).
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Overrides neither equals nor hashCode, so two stacks compare by identity, unlike Bukkit, which
 * compares type, amount and meta.
 */
public class ItemStack implements Cloneable {

    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    // A copy, as on a server: changes show only once given back through setItemMeta.
    public ItemMeta getItemMeta() {
        // Never null here, even for air, where Bukkit returns null.
        return meta == null ? new Meta() : meta.clone();
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = itemMeta == null ? null : itemMeta.clone();
        // Always true, while Bukkit returns false for meta that does not fit the item's type.
        return true;
    }

    public boolean isSimilar(ItemStack stack) {
        return stack != null && stack.type == type && getItemMeta().equals(stack.getItemMeta());
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + amount + (meta == null ? "" : ", " + meta) + "}";
    }

    private static final class Meta implements ItemMeta {

        private String displayName;
        private List<String> lore;

        @Override
        public String getDisplayName() {
            return displayName;
        }

        @Override
        public void setDisplayName(String name) {
            displayName = name;
        }

        @Override
        public List<String> getLore() {
            return lore == null ? null : new ArrayList<>(lore);
        }

        @Override
        public void setLore(List<String> lore) {
            this.lore = lore == null ? null : new ArrayList<>(lore);
        }

        @Override
        public Meta clone() {
            Meta copy = new Meta();
            copy.displayName = displayName;
            copy.setLore(lore);
            return copy;
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof Meta other && Objects.equals(displayName, other.displayName)
                && Objects.equals(lore, other.lore);
        }

        @Override
        public int hashCode() {
            return Objects.hash(displayName, lore);
        }

        @Override
        public String toString() {
            return "name=" + displayName + ", lore=" + lore;
        }
    }
}
