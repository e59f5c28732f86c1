// Stand-in for the Paper API (stubs/): a block's data; the subclasses carry what chests and wall signs have.
package org.bukkit.block.data;

public class BlockData {
}
