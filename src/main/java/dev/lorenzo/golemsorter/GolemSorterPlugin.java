package dev.lorenzo.golemsorter;

import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Material;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * GolemSorter: give chests a category and copper golems will put matching items in them.
 */
public final class GolemSorterPlugin extends JavaPlugin {

    private Settings settings;
    private CategoryRegistry categories;
    private ChestIndex chests;
    private GolemBrain brain;
    private GolemListener golems;
    private ChestOrganizer organizer;
    private boolean debug;

    @Override
    public void onEnable() {
        // Writes the bundled config only when no config file exists yet, so the load below always
        // has a file to read.
        saveDefaultConfig();
        loadConfiguration();

        // Settings and categories are loaded before these are built, so anything reading them
        // through the plugin already finds them set.
        chests = new ChestIndex(this);
        brain = new GolemBrain(this);
        organizer = new ChestOrganizer(this);
        golems = new GolemListener(this);

        getServer().getPluginManager().registerEvents(chests, this);
        getServer().getPluginManager().registerEvents(golems, this);
        getServer().getPluginManager().registerEvents(new SignListener(this), this);

        chests.indexLoadedChunks();
        golems.applySpeedToAll();
        golems.start();

        registerCommand("golemsort", "Set chest categories for copper golems",
                List.of("gsort", "sortchest"), new SortCommand(this));
    }

    @Override
    public void onDisable() {
        // Null when enabling stopped before the listener was created; skips cleanup in that case.
        if (golems != null) {
            golems.removeSpeedFromAll(); // don't leave altered golems behind if the plugin goes away
        }
    }

    private void loadConfiguration() {
        // Re-reads the file, so /gsort reload picks up edits instead of the cached config.
        reloadConfig();
        settings = Settings.from(getConfig());
        debug = getConfig().getBoolean("debug", false);
        categories = CategoryRegistry.load(getConfig().getConfigurationSection("categories"),
                getLogger(), getConfig().getInt("single-item-chests.priority", 100));
    }

    /** Called by /gsort reload: re-read the config and re-apply speed to all golems. */
    public void reload() {
        loadConfiguration();
        // The speed multiplier may have changed, so golems that already exist are updated too.
        golems.applySpeedToAll();
    }

    public Settings settings() {
        return settings;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean on) {
        debug = on;
    }

    public CategoryRegistry categories() {
        return categories;
    }

    public ChestIndex chests() {
        return chests;
    }

    public GolemBrain brain() {
        return brain;
    }

    public ChestOrganizer organizer() {
        return organizer;
    }

    // --- text helpers (player-facing strings use MiniMessage) ---

    public Component mm(String s) {
        return MiniMessage.miniMessage().deserialize(s);
    }

    public Component msg(String s) {
        return mm("<#c87533>[Golems]</#c87533> " + s);
    }

    /** MiniMessage for a list of label ids (categories and/or item labels), comma separated. */
    public String describe(List<String> ids) {
        var sb = new StringBuilder();
        for (String id : ids) {
            // A separator goes only between entries: ["a", "b"] gives "a, b".
            if (!sb.isEmpty()) {
                sb.append("<gray>, </gray>");
            }
            // Single-item labels ("item:...") are resolved first and never looked up as
            // categories.
            Material item = CategoryRegistry.labelItem(id);
            if (item != null) {
                sb.append("<white><lang:").append(item.translationKey()).append("></white>");
                continue;
            }
            Category c = categories.get(id);
            // A label whose category was removed from the config stays visible in red instead of
            // being dropped.
            sb.append(c == null ? "<red>" + id + " (removed from config)</red>" : c.displayRaw());
        }
        return sb.toString();
    }

    /**
     * Parses an item name (<code>diamond</code>, <code>"oak logs"</code> -- spaces become underscores)
     * or a category id/name. Returns the canonical label id, or null if unknown.
     */
    public String parseLabel(String input) {
        String in = input.trim();
        if (in.isEmpty()) {
            return null;
        }
        // Categories are matched before materials, so a category named like an item wins.
        Category c = categories.find(in);
        if (c != null) {
            return c.id();
        }
        // "Oak Logs" becomes "oak_logs", and "item:diamond" is also accepted. Locale.ROOT keeps
        // lowercasing the same in every server locale.
        String key = in.toLowerCase(Locale.ROOT).replace(' ', '_');
        if (key.startsWith("item:")) {
            key = key.substring("item:".length());
        }
        Material m = Material.matchMaterial(key);
        // Air and materials with no item form are rejected. A match returns the canonical id, e.g.
        // "item:diamond".
        if (m != null && m.isItem() && !m.isAir()) {
            return "item:" + m.getKey().getKey();
        }
        return null;
    }

    /** Display component for a label id: an item's name for single-item labels, the category's display otherwise. */
    public Component labelComponent(String id) {
        Material item = CategoryRegistry.labelItem(id);
        if (item != null) {
            return Component.translatable(item.translationKey())
                    .color(NamedTextColor.WHITE);
        }
        Category c = categories.get(id);
        // An id the registry no longer knows is shown as plain text.
        return c == null ? Component.text(id) : c.display();
    }
}
