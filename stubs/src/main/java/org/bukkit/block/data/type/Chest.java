// Stand-in for the Paper API (stubs/): a chest's block data, its facing and which half of a pair it is.
package org.bukkit.block.data.type;

import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;

public final class Chest extends BlockData {

    public enum Type { SINGLE, LEFT, RIGHT }

    private Type type = Type.SINGLE;
    private BlockFace facing = BlockFace.NORTH;

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public BlockFace getFacing() {
        return facing;
    }

    public void setFacing(BlockFace facing) {
        this.facing = facing;
    }
}
