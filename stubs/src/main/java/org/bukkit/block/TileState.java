// Stand-in for the Paper API (stubs/): a block entity's state, with persistent data kept on the block.
package org.bukkit.block;

import org.bukkit.persistence.PersistentDataContainer;

public abstract class TileState extends BlockState {

    private final PersistentDataContainer data = new PersistentDataContainer();

    protected TileState(Block block) {
        super(block);
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }
}
