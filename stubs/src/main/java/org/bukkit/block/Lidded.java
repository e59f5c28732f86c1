// Stand-in for the Paper API (stubs/): a block with a lid.
package org.bukkit.block;

public interface Lidded {
    void open();

    void close();
}
