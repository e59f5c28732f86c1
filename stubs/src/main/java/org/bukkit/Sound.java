// Stand-in for the Paper API (stubs/): the sounds the plugin plays.
package org.bukkit;

public enum Sound {
    BLOCK_CHEST_OPEN, BLOCK_CHEST_CLOSE, ITEM_BUNDLE_INSERT
}
