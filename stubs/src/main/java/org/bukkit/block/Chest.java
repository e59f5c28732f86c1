// Stand-in for the Paper API and server (stubs/): a chest's live state with its 27 slots; two paired halves
// share a 54-slot double inventory.
package org.bukkit.block;

import org.bukkit.block.data.type.Chest.Type;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class Chest extends TileState implements Container, Lidded, InventoryHolder {

    private final Inventory inventory = new Inventory(this, 27);

    Chest(Block block) {
        super(block);
    }

    /** The other half when the block data pairs the two, as the game does; else null. */
    Chest partner() {
        if (!(getBlock().getBlockData() instanceof org.bukkit.block.data.type.Chest d) || d.getType() == Type.SINGLE) {
            return null;
        }
        BlockFace f = d.getFacing();
        Block other = getBlock().getRelative(BlockFace.values()[(f.ordinal() + (d.getType() == Type.LEFT ? 1 : 3)) % 4]);
        return other.getType() == getType() && other.getBlockData() instanceof org.bukkit.block.data.type.Chest o
                && o.getFacing() == f && o.getType() != d.getType() && o.getType() != Type.SINGLE
                ? (Chest) other.getState(false) : null;
    }

    @Override
    public Inventory getInventory() {
        Chest other = partner();
        if (other == null) {
            return inventory;
        }
        boolean left = ((org.bukkit.block.data.type.Chest) getBlock().getBlockData()).getType() == Type.LEFT;
        return new DoubleChest(left ? this : other, left ? other : this).getInventory();
    }

    public Inventory getBlockInventory() {
        return inventory;
    }

    /** The stand-in shows no lid. */
    @Override
    public void open() {
    }

    @Override
    public void close() {
    }
}
