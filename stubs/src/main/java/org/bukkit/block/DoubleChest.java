// Stand-in for the Paper API (stubs/): the holder of a double chest's inventory.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class DoubleChest implements InventoryHolder {

    private final Chest left;
    private final Chest right;

    public DoubleChest(Chest left, Chest right) {
        this.left = left;
        this.right = right;
    }

    public InventoryHolder getLeftSide(boolean useSnapshot) {
        return left;
    }

    public InventoryHolder getRightSide(boolean useSnapshot) {
        return right;
    }

    /** A 54-slot view over both halves: the left half's slots first. */
    @Override
    public Inventory getInventory() {
        return new Inventory(this, left.getBlockInventory(), right.getBlockInventory());
    }
}
