// Stand-in for the Paper server (stubs/): a 16x16 column of blocks, made on first use.
package org.bukkit;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;

public final class Chunk {

    private final World world;
    private final int x;
    private final int z;
    private final Map<Long, Block> blocks = new HashMap<>();
    private boolean loaded;

    Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }

    public boolean isLoaded() {
        return loaded;
    }

    void setLoaded(boolean on) {
        loaded = on;
    }

    Block blockAt(int bx, int by, int bz) {
        long key = ((long) by << 40) ^ ((long) (bx & 15) << 4) ^ (bz & 15);
        return blocks.computeIfAbsent(key, k -> new Block(world, bx, by, bz));
    }

    /** The live states of this chunk's block entities whose block matches. */
    public Collection<BlockState> getTileEntities(Predicate<Block> blockPredicate, boolean useSnapshot) {
        return blocks.values().stream().filter(b -> b.hasTileState() && blockPredicate.test(b))
                .map(b -> b.getState(useSnapshot)).toList();
    }
}
