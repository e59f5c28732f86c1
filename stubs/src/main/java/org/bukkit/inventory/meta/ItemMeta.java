// Stand-in for the Paper API (stubs/): an item's metadata, held as its string form (such as "{Damage:3}").
package org.bukkit.inventory.meta;

public final class ItemMeta {

    private final String data;

    public ItemMeta(String data) {
        this.data = data;
    }

    public String getAsString() {
        return data;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemMeta m && m.data.equals(data);
    }

    @Override
    public int hashCode() {
        return data.hashCode();
    }
}
