// Stand-in for the Paper API (stubs/): the four lines of one side of a sign.
package org.bukkit.block.sign;

import net.kyori.adventure.text.Component;

public final class SignSide {

    private final Component[] lines = {Component.empty(), Component.empty(), Component.empty(), Component.empty()};

    public Component line(int index) {
        return lines[index];
    }

    public void line(int index, Component line) {
        lines[index] = line;
    }
}
