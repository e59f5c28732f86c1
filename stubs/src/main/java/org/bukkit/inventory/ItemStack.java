// Stand-in for the Paper API (stubs/): a stack of one material, with optional metadata.
package org.bukkit.inventory;

import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable {

    private final Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public static ItemStack empty() {
        return new ItemStack(Material.AIR, 0);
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

    public boolean isEmpty() {
        return type.isAir() || amount <= 0;
    }

    /** Same material and metadata, whatever the amount. */
    public boolean isSimilar(ItemStack o) {
        return o != null && o.type == type && Objects.equals(o.meta, meta);
    }

    public ItemStack asOne() {
        ItemStack one = clone();
        one.amount = 1;
        return one;
    }

    @Override
    public ItemStack clone() {
        ItemStack c = new ItemStack(type, amount);
        c.meta = meta;
        return c;
    }

    public boolean hasItemMeta() {
        return meta != null;
    }

    /**
     * Paper returns a fresh copy and creates metadata when there is none; this stub returns the
     * stored object itself, or null.
     */
    public ItemMeta getItemMeta() {
        return meta;
    }

    /**
     * Paper stores a copy and returns whether it applied; this stub keeps the given object and
     * returns nothing.
     */
    public void setItemMeta(ItemMeta meta) {
        this.meta = meta;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack s && isSimilar(s) && s.amount == amount;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, meta);
    }

    @Override
    public String toString() {
        return type + " x " + amount + (meta == null ? "" : " " + meta.getAsString());
    }
}
