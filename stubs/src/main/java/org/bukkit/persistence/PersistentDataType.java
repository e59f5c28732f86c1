// Stand-in for the Paper API (stubs/): the kinds of value persistent data holds.
package org.bukkit.persistence;

public final class PersistentDataType<P, C> {

    public static final PersistentDataType<String, String> STRING = new PersistentDataType<>(String.class);
    public static final PersistentDataType<Byte, Byte> BYTE = new PersistentDataType<>(Byte.class);

    private final Class<C> complexType;

    private PersistentDataType(Class<C> complexType) {
        this.complexType = complexType;
    }

    C cast(Object value) {
        return complexType.isInstance(value) ? complexType.cast(value) : null;
    }
}
