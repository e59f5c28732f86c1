// Stand-in for the Paper API (stubs/): an attribute's base value and its modifiers, one per key.
package org.bukkit.attribute;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

public final class AttributeInstance {

    private final double base;
    private final Map<NamespacedKey, AttributeModifier> modifiers = new LinkedHashMap<>();

    public AttributeInstance(double base) {
        this.base = base;
    }

    /** Base plus ADD_NUMBER, times one plus the ADD_SCALAR sum, times each MULTIPLY_SCALAR_1 factor. */
    public double getValue() {
        double add = 0, scalar = 1, mult = 1;
        for (AttributeModifier m : modifiers.values()) {
            switch (m.getOperation()) {
                case ADD_NUMBER -> add += m.getAmount();
                case ADD_SCALAR -> scalar += m.getAmount();
                case MULTIPLY_SCALAR_1 -> mult *= 1 + m.getAmount();
            }
        }
        return (base + add) * scalar * mult;
    }

    public AttributeModifier getModifier(NamespacedKey key) {
        return modifiers.get(key);
    }

    public void removeModifier(NamespacedKey key) {
        modifiers.remove(key);
    }

    public void addTransientModifier(AttributeModifier m) {
        if (modifiers.containsKey(m.getKey())) {
            throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        }
        modifiers.put(m.getKey(), m);
    }
}
