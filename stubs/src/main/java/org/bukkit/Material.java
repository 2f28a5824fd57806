// Stand-in for the Bukkit API, which no registry reached here serves (see README.md).
package org.bukkit;

public enum Material {
    AIR(0), CAVE_AIR(0), VOID_AIR(0), STONE(64), GRASS_BLOCK(64), DIRT(64), SAND(64), GRAVEL(64),
    COBBLESTONE(64), CHEST(64), DIAMOND(64), IRON_INGOT(64), BREAD(64), COMPASS(1), SHIELD(1),
    DIAMOND_SWORD(1), DIAMOND_PICKAXE(1), DIAMOND_HELMET(1), DIAMOND_CHESTPLATE(1),
    DIAMOND_LEGGINGS(1), DIAMOND_BOOTS(1);

    private final int maxStack;

    Material(int maxStack) {
        this.maxStack = maxStack;
    }

    public int getMaxStackSize() {
        return maxStack;
    }

    public boolean isAir() {
        return this == AIR || this == CAVE_AIR || this == VOID_AIR;
    }

    /**
     * Only spaces become underscores; Bukkit also collapses other whitespace and strips non-word
     * characters.
     */
    public static Material matchMaterial(String name) {
        String key = name.toUpperCase(java.util.Locale.ROOT).replaceFirst("^MINECRAFT:", "").replace(' ', '_');
        for (Material material : values()) {
            if (material.name().equals(key)) return material;
        }
        return null;
    }
}
