// Stand-in for the Paper API (stubs/): entity attributes.
package org.bukkit.attribute;

public enum Attribute {
    MOVEMENT_SPEED
}
