package dev.lorenzo.golemsorter;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;

/** The categories from the config, in file order, and how a chest's labels take an item. */
public final class CategoryRegistry {

    private static final String ITEM = "item:";

    private final Map<String, Category> byId;
    private final List<Category> all;
    private final int singleItemPriority;

    private CategoryRegistry(Map<String, Category> byId, int singleItemPriority) {
        this.byId = byId;
        this.all = List.copyOf(byId.values());
        this.singleItemPriority = singleItemPriority;
    }

    /**
     * Reads every category under {@code categories:}, in file order; null (no such key) gives an
     * empty registry. An items entry that names no item is logged and skipped.
     */
    public static CategoryRegistry load(ConfigurationSection categories, Logger log, int singleItemPriority) {
        Map<String, Category> byId = new LinkedHashMap<>();
        if (categories != null) {
            for (String id : categories.getKeys(false)) {
                ConfigurationSection c = categories.getConfigurationSection(id);
                if (c == null) {
                    log.warning("Category '" + id + "' is not a section, skipped.");
                    continue;
                }
                Set<Material> items = EnumSet.noneOf(Material.class);
                for (String entry : c.getStringList("items")) {
                    if (!addItems(items, entry)) {
                        log.warning("Category '" + id + "': '" + entry + "' names no item, skipped.");
                    }
                }
                String name = c.getString("name", id);
                byId.put(id, new Category(id, MiniMessage.miniMessage().deserialize(name), name,
                        c.getInt("priority", 0), c.getString("description", ""),
                        Collections.unmodifiableSet(items)));
            }
        }
        return new CategoryRegistry(byId, singleItemPriority);
    }

    /**
     * Adds the items an entry names: a material name, or a pattern where {@code *} stands for any
     * text ({@code *_log} gives oak_log, birch_log, ...). False when it names none.
     */
    private static boolean addItems(Set<Material> items, String entry) {
        String e = entry.trim().toLowerCase(Locale.ROOT);
        if (!e.contains("*")) {
            Material m = Material.matchMaterial(e);
            if (m == null || !isItem(m)) {
                return false;
            }
            items.add(m);
            return true;
        }
        // "*_log" becomes the regex "\Q\E.*\Q_log\E": only the stars are wildcards, the rest is literal.
        Pattern p = Pattern.compile(Pattern.quote(e).replace("*", "\\E.*\\Q"));
        boolean any = false;
        for (Material m : Material.values()) {
            if (isItem(m) && p.matcher(m.getKey().getKey()).matches()) {
                items.add(m);
                any = true;
            }
        }
        return any;
    }

    /** Legacy materials are skipped first, since asking them for a key throws on a real server. */
    private static boolean isItem(Material m) {
        return !m.isLegacy() && m.isItem() && !m.isAir();
    }

    public Category get(String id) {
        return byId.get(id);
    }

    /**
     * A category by id or by the plain text of its name, ignoring case, spaces and underscores:
     * "Enchanted Books", "enchanted_books" and "books" all find the books category.
     */
    public Category find(String text) {
        String t = squash(text);
        for (Category c : all) {
            if (squash(c.id()).equals(t)
                    || squash(PlainTextComponentSerializer.plainText().serialize(c.display())).equals(t)) {
                return c;
            }
        }
        return null;
    }

    /** All categories in config order. */
    public List<Category> all() {
        return all;
    }

    /** The categories that take this item, in config order; empty for none. */
    public List<Category> categoriesFor(ItemStack item) {
        return all.stream().filter(c -> c.items().contains(item.getType())).toList();
    }

    /**
     * The highest priority among a chest's labels that take the item, or null when none does. A
     * category label counts at its priority, an {@code item:} label for this very item at the
     * single-item priority. Labels of categories no longer in the config take nothing.
     */
    public Integer bestMatch(Collection<String> labels, ItemStack item) {
        Material type = item.getType();
        Integer best = null;
        for (String label : labels) {
            int p;
            if (type == labelItem(label)) {
                p = singleItemPriority;
            } else {
                Category c = byId.get(label);
                if (c == null || !c.items().contains(type)) {
                    continue;
                }
                p = c.priority();
            }
            if (best == null || p > best) {
                best = p;
            }
        }
        return best;
    }

    /** The material of an {@code item:<id>} label ("item:diamond" gives DIAMOND), else null. */
    public static Material labelItem(String label) {
        return label.startsWith(ITEM) ? Material.matchMaterial(label.substring(ITEM.length())) : null;
    }

    /** Lower case without spaces or underscores: "Enchanted_Books " gives "enchantedbooks". */
    private static String squash(String s) {
        return s.toLowerCase(Locale.ROOT).replaceAll("[\\s_]", "");
    }
}
