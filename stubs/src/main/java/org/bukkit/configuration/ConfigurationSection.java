// Stand-in for the Paper API (stubs/): a section of a YAML config, read through dotted paths ("a.b.c").
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {
    private final Map<String, Object> map = new LinkedHashMap<>();

    /** A section over a map SnakeYAML loaded (keys kept in file order). */
    public ConfigurationSection(Map<?, ?> values) {
        values.forEach((k, v) -> map.put(String.valueOf(k), v));
    }

    /** The keys in file order (this section's own: deep is not needed here). */
    public Set<String> getKeys(boolean deep) {
        return new LinkedHashSet<>(map.keySet());
    }

    /** The value at a dotted path ("a.b.c"), or null. */
    public Object get(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            return map.get(path);
        }
        ConfigurationSection s = getConfigurationSection(path.substring(0, dot));
        return s == null ? null : s.get(path.substring(dot + 1));
    }

    /** The section at path, or null if absent or not a section. */
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof Map<?, ?> m ? new ConfigurationSection(m) : null;
    }

    public String getString(String path, String def) {
        Object v = get(path);
        return v == null ? def : v.toString();
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    public double getDouble(String path, double def) {
        return get(path) instanceof Number n ? n.doubleValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    /** The list at path with its scalars as strings; empty if absent. */
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object o : list) {
                if (o != null && !(o instanceof Map || o instanceof List)) {
                    out.add(o.toString());
                }
            }
        }
        return out;
    }
}
