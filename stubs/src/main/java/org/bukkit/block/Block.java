// Stand-in for the Paper API and server (stubs/): one block of a world, with its data and live state.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.WallSign;

/** One object per position, so identity is equality. */
public final class Block {

    private final World world;
    private final int x;
    private final int y;
    private final int z;
    private Material type = Material.AIR;
    private BlockData data = new BlockData();
    private BlockState state;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Material getType() {
        return type;
    }

    /** Places the material with its default data; a chest or sign gets a new, empty state. */
    public void setType(Material m) {
        type = m;
        String n = m.name();
        boolean chest = m == Material.CHEST || m == Material.TRAPPED_CHEST || n.endsWith("COPPER_CHEST");
        data = chest ? new org.bukkit.block.data.type.Chest() : n.endsWith("WALL_SIGN") ? new WallSign() : new BlockData();
        state = chest ? new Chest(this) : n.endsWith("_SIGN") ? new Sign(this) : null;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public World getWorld() {
        return world;
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    public Block getRelative(BlockFace f) {
        return getRelative(f.getModX(), f.getModY(), f.getModZ());
    }

    public Block getRelative(int dx, int dy, int dz) {
        return world.getBlockAt(x + dx, y + dy, z + dz);
    }

    public boolean isPassable() {
        return !type.isSolid();
    }

    public boolean isSolid() {
        return type.isSolid();
    }

    public boolean hasTileState() {
        return state != null;
    }

    /** The live state: changes to it are the block's own. */
    public BlockState getState(boolean useSnapshot) {
        return state != null ? state : new BlockState(this);
    }

    public BlockData getBlockData() {
        return data;
    }

    @Override
    public String toString() {
        return type + "@" + x + "," + y + "," + z;
    }
}
