// Stand-in for the Paper API (stubs/): a sign's live state, with a front and a back side.
package org.bukkit.block;

import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;

public final class Sign extends TileState {

    private final SignSide front = new SignSide();
    private final SignSide back = new SignSide();

    Sign(Block block) {
        super(block);
    }

    public SignSide getSide(Side side) {
        return side == Side.FRONT ? front : back;
    }
}
