// Stand-in for the Paper API and server (stubs/): slots of items, or a double chest's view over two halves.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.block.BlockState;
import org.bukkit.block.DoubleChest;
import org.bukkit.entity.Player;

public class Inventory {

    private final InventoryHolder holder;
    private final ItemStack[] items;
    private final Inventory[] halves;
    private final List<Player> viewers = new ArrayList<>();

    public Inventory(InventoryHolder holder, int size) {
        this.holder = holder;
        this.items = new ItemStack[size];
        this.halves = null;
    }

    public Inventory(DoubleChest holder, Inventory left, Inventory right) {
        this.holder = holder;
        this.items = null;
        this.halves = new Inventory[] {left, right};
    }

    public int getSize() {
        return halves == null ? items.length : halves[0].getSize() + halves[1].getSize();
    }

    public ItemStack getItem(int slot) {
        if (halves == null) {
            return items[slot];
        }
        int n = halves[0].getSize();
        return slot < n ? halves[0].getItem(slot) : halves[1].getItem(slot - n);
    }

    /** An empty stack empties the slot. */
    public void setItem(int slot, ItemStack item) {
        if (halves != null) {
            int n = halves[0].getSize();
            (slot < n ? halves[0] : halves[1]).setItem(slot < n ? slot : slot - n, item);
        } else {
            items[slot] = item == null || item.isEmpty() ? null : item;
        }
    }

    /** The live stacks, null for an empty slot. */
    public ItemStack[] getStorageContents() {
        ItemStack[] out = new ItemStack[getSize()];
        for (int i = 0; i < out.length; i++) {
            out[i] = getItem(i);
        }
        return out;
    }

    public void setStorageContents(ItemStack[] contents) {
        if (contents.length > getSize()) {
            throw new IllegalArgumentException("Invalid inventory size (" + contents.length + "); expected " + getSize() + " or less");
        }
        for (int i = 0; i < getSize(); i++) {
            setItem(i, i < contents.length && contents[i] != null ? contents[i].clone() : null);
        }
    }

    public List<Player> getViewers() {
        if (halves == null) {
            return viewers;
        }
        var all = new LinkedHashSet<>(halves[0].getViewers());
        all.addAll(halves[1].getViewers());
        return new ArrayList<>(all);
    }

    /** A player opens (true) or closes (false) this inventory; a double chest's halves both see it. */
    public void view(Player p, boolean open) {
        if (halves != null) {
            halves[0].view(p, open);
            halves[1].view(p, open);
        } else if (open) {
            viewers.add(p);
        } else {
            viewers.remove(p);
        }
    }

    /**
     * useSnapshot is ignored here; in Paper, false gives a holder backed by the live block rather
     * than a snapshot.
     */
    public InventoryHolder getHolder(boolean useSnapshot) {
        return holder;
    }

    public Location getLocation() {
        InventoryHolder h = holder instanceof DoubleChest dc ? dc.getLeftSide(false) : holder;
        return h instanceof BlockState bs ? bs.getLocation() : null;
    }

    public boolean isEmpty() {
        for (ItemStack s : getStorageContents()) {
            if (s != null && !s.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /** Whether the stacks similar to item add up to at least amount. */
    public boolean containsAtLeast(ItemStack item, int amount) {
        int n = 0;
        for (ItemStack s : getStorageContents()) {
            if (s != null && s.isSimilar(item)) {
                n += s.getAmount();
            }
        }
        return n >= amount;
    }
}
