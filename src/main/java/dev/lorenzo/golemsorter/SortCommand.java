/*
 * Handles the /golemsort command and its tab completion. execute lowercases the first argument and
 * dispatches to a handler; reload and debug check golemsorter.admin, while the chest and golem
 * subcommands need a player with golemsorter.use. Chest subcommands act on the chest or trapped
 * chest the player looks at within six blocks: they read its labels from the plugin's ChestIndex,
 * edit a copy and write the whole list back. Names go through the plugin's parseLabel, so the same
 * category and item names work here as on sort signs. suggest completes subcommands first, then
 * labels for set, add and remove.
 */
package dev.lorenzo.golemsorter;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.CopperGolem;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/** /golemsort (aliases /gsort, /sortchest): manage categories and chest labels. */
public final class SortCommand implements BasicCommand {

    private final GolemSorterPlugin plugin;

    public SortCommand(GolemSorterPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void execute(CommandSourceStack source, String[] args) {
        CommandSender sender = source.getSender();
        // No arguments falls through to help; Locale.ROOT lowercasing lets "LIST" and "List" hit
        // the same case on any server locale.
        String sub = args.length == 0 ? "help" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "list" -> list(sender);
            case "reload" -> {
                if (!sender.hasPermission("golemsorter.admin")) {
                    sender.sendMessage(plugin.msg("<red>No permission."));
                    return;
                }
                // The count sent afterwards is read from the freshly loaded registry, so it
                // reflects the new config.
                plugin.reload();
                sender.sendMessage(plugin.msg("<green>Reloaded: " + plugin.categories().all().size() + " categories."));
            }
            case "debug" -> {
                if (!sender.hasPermission("golemsorter.admin")) {
                    sender.sendMessage(plugin.msg("<red>No permission."));
                    return;
                }
                // Flips the plugin-wide flag and reports the state it now has.
                plugin.setDebug(!plugin.isDebug());
                sender.sendMessage(plugin.msg("Debug logging " + (plugin.isDebug()
                        ? "<green>ON</green> - every golem decision is written to the console."
                        : "<red>OFF")));
            }
            // item and forget need no chest; the rest go to chest with the subcommand word
            // dropped, so "/gsort set ores tools" passes ["ores", "tools"], and a bare "/gsort
            // clear" passes an empty array.
            case "set", "add", "remove", "clear", "info", "item", "forget", "order" -> {
                if (!(sender instanceof Player p)) {
                    sender.sendMessage(plugin.msg("<red>Players only."));
                    return;
                }
                if (!p.hasPermission("golemsorter.use")) {
                    p.sendMessage(plugin.msg("<red>No permission."));
                    return;
                }
                switch (sub) {
                    case "item" -> item(p);
                    case "forget" -> forget(p);
                    default -> chest(p, sub, Arrays.copyOfRange(args, 1, args.length));
                }
            }
            // Any unrecognised word, a typo included, shows help instead of an error.
            default -> help(sender);
        }
    }

    private void help(CommandSender s) {
        s.sendMessage(plugin.msg("<gold>Copper golem sorting</gold> <gray>- look at a chest and use:"));
        s.sendMessage(plugin.mm("<yellow>/gsort set <category...></yellow> <gray>replace the chest's categories"));
        s.sendMessage(plugin.mm("<yellow>/gsort set diamond</yellow> <gray>or</gray> <yellow>/gsort set hand</yellow> <gray>a chest for one single item"));
        s.sendMessage(plugin.mm("<yellow>/gsort add|remove <category></yellow> <gray>add/remove one category"));
        s.sendMessage(plugin.mm("<yellow>/gsort clear</yellow> <gray>back to a normal chest"));
        s.sendMessage(plugin.mm("<yellow>/gsort info</yellow> <gray>show a chest's categories"));
        s.sendMessage(plugin.mm("<yellow>/gsort order</yellow> <gray>golems keep the chest tidy (toggle)"));
        s.sendMessage(plugin.mm("<yellow>/gsort list</yellow> <gray>all categories"));
        s.sendMessage(plugin.mm("<yellow>/gsort item</yellow> <gray>categories of the item in your hand"));
        s.sendMessage(plugin.mm("<yellow>/gsort forget</yellow> <gray>wipe the chest memory of the golem you look at"));
        s.sendMessage(plugin.mm("<gray>Or put a sign on the chest: line 1 <white>" + plugin.settings().signTag()
                + "</white>, lines 2-4 categories, and <aqua>[order]</aqua> on any line to keep it tidy."));
    }

    private void list(CommandSender s) {
        s.sendMessage(plugin.msg("<gold>Categories</gold> <gray>(higher priority wins when several chests fit)"));
        // Sorting a copy leaves the registry's own list untouched; reversed makes the highest
        // priority come first, e.g. priorities 10, 100, 50 are listed as 100, 50, 10.
        List<Category> cats = new ArrayList<>(plugin.categories().all());
        cats.sort(Comparator.comparingInt(Category::priority).reversed());
        for (Category c : cats) {
            s.sendMessage(plugin.mm("<gray>- </gray><white>" + c.id() + "</white> " + c.displayRaw()
                    + " <dark_gray>[" + c.priority() + "]</dark_gray> <gray>" + c.description()));
        }
    }

    /**
     * Prints the held item's key without its namespace, e.g. diamond_pickaxe, followed by each
     * matching category with its priority.
     */
    private void item(Player p) {
        ItemStack hand = p.getInventory().getItemInMainHand();
        if (hand.isEmpty()) {
            p.sendMessage(plugin.msg("<red>Hold an item."));
            return;
        }
        List<Category> cats = plugin.categories().categoriesFor(hand);
        if (cats.isEmpty()) {
            p.sendMessage(plugin.msg("<yellow>" + hand.getType().getKey().getKey() + " is in no category."));
        } else {
            p.sendMessage(plugin.msg("<white>" + hand.getType().getKey().getKey() + "</white> <gray>\u2192 "
                    + String.join("<gray>, ", cats.stream()
                            .map(c -> c.displayRaw() + " <dark_gray>[" + c.priority() + "]</dark_gray>")
                            .toList())));
        }
    }

    private void forget(Player p) {
        // Only a copper golem within 8 blocks in the player's line of sight counts; any other
        // entity, or none, gets the error.
        Entity target = p.getTargetEntity(8);
        if (target instanceof CopperGolem g) {
            plugin.brain().clearMemory(g);
            p.sendMessage(plugin.msg("<green>The golem forgot every chest it had seen."));
        } else {
            p.sendMessage(plugin.msg("<red>Look at a copper golem."));
        }
    }

    /**
     * Shared by set, add, remove, clear, info and order. The last three finish inside the switch;
     * the others fall through to label parsing.
     */
    private void chest(Player p, String sub, String[] rest) {
        Block b = p.getTargetBlockExact(6);
        if (b == null || !ChestIndex.isSortChest(b.getType())) {
            p.sendMessage(plugin.msg("<red>Look at a chest or trapped chest (copper chests are the golems' input, not storage)."));
            return;
        }
        ChestIndex chests = plugin.chests();
        // A mutable copy: set, add and remove edit it, then hand the whole list to ChestIndex.set.
        List<String> current = new ArrayList<>(chests.idsAt(b));

        switch (sub) {
            case "info" -> {
                Inventory inv = ChestIndex.inventoryOf(b);
                if (inv != null) {
                    int free = 0;
                    // Counts null or empty storage slots, e.g. a full 27-slot chest reports "0/27
                    // slots free" in red with the FULL note.
                    for (ItemStack it : inv.getStorageContents()) {
                        if (it == null || it.isEmpty()) {
                            free++;
                        }
                    }
                    p.sendMessage(plugin.msg((free == 0 ? "<red>" : "<gray>") + free + "/" + inv.getSize()
                            + " slots free"
                            + (free == 0 ? " - FULL: golems only top up stacks that aren't full yet." : "")));
                }
                if (current.isEmpty()) {
                    p.sendMessage(plugin.msg("<gray>Normal chest (no category). Golems use it like vanilla, or if they remember it holds their item."));
                } else {
                    p.sendMessage(plugin.msg("<gray>This chest stores: <white>" + plugin.describe(current)));
                }
                p.sendMessage(plugin.msg(chests.isOrdered(b)
                        ? "<aqua>[order]</aqua> <gray>golems keep it tidy."
                        : "<gray>Not ordered (<white>/gsort order</white> to turn on)."));
                return;
            }
            case "order" -> {
                // Toggles the flag; turning it on also organizes the chest at once instead of
                // waiting for a golem.
                boolean on = !chests.isOrdered(b);
                chests.setOrdered(b, on);
                if (on) {
                    plugin.organizer().organize(b, true);
                    p.sendMessage(plugin.msg("<aqua>Golems will keep this chest tidy."));
                } else {
                    p.sendMessage(plugin.msg("<yellow>Chest no longer kept in order."));
                }
                return;
            }
            case "clear" -> {
                // Clearing resets ordering as well as the labels, so a cleared chest has no
                // per-chest options left.
                chests.setOrdered(b, false); // clearing the labels removes the per-chest options too
                chests.set(b, List.of());
                p.sendMessage(plugin.msg("<yellow>Category removed - this is a normal chest again."));
                return;
            }
        }

        // set, add and remove need at least one label after the subcommand.
        if (rest.length == 0) {
            p.sendMessage(plugin.msg("<red>Name a category. <gray>/gsort list"));
            return;
        }
        List<String> ids = new ArrayList<>();
        // Every argument must resolve before anything changes: one unknown name, or "hand" with an
        // empty hand, aborts and leaves the chest's labels as they were.
        for (String r : rest) {
            String label;
            if (r.equalsIgnoreCase("hand")) {
                ItemStack hand = p.getInventory().getItemInMainHand();
                if (hand.isEmpty()) {
                    p.sendMessage(plugin.msg("<red>Hold the item you want this chest to store."));
                    return;
                }
                // Builds the same "item:<key>" form that parseLabel returns for item names, taken
                // from the held item's type.
                label = "item:" + hand.getType().getKey().getKey();
            } else {
                label = plugin.parseLabel(r); // category id/name, or item name like "diamond"
            }
            if (label == null) {
                p.sendMessage(plugin.msg("<red>Unknown category or item '" + r + "'. <gray>/gsort list"));
                return;
            }
            ids.add(label);
        }
        // set starts from an empty list, so "/gsort set ores" on a chest labelled [tools] leaves
        // just [ores].
        if (sub.equals("set")) {
            current.clear();
        }
        // remove drops every listed id; add and set append only ids not yet present, keeping
        // order, e.g. [ores] plus "add diamond ores" gives [ores, item:diamond].
        if (sub.equals("remove")) {
            current.removeAll(ids);
        } else {
            for (String id : ids) {
                if (!current.contains(id)) {
                    current.add(id);
                }
            }
        }
        // An empty list is written too, which makes the chest a normal one again.
        chests.set(b, current);
        if (current.isEmpty()) {
            p.sendMessage(plugin.msg("<yellow>No categories left - normal chest again."));
        } else {
            p.sendMessage(plugin.msg("<green>Golems will now store <white>" + plugin.describe(current)
                    + "</white> in this chest."));
        }
    }

    @Override
    public Collection<String> suggest(CommandSourceStack source, String[] args) {
        // While the first word is being typed, only subcommands matching its prefix are offered;
        // reload and debug appear only to admins.
        if (args.length <= 1) {
            String pre = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
            List<String> subs = new ArrayList<>(List.of("set", "add", "remove", "clear", "info", "order", "list", "item", "forget"));
            if (source.getSender().hasPermission("golemsorter.admin")) {
                subs.add("reload");
                subs.add("debug");
            }
            return subs.stream().filter(s -> s.startsWith(pre)).toList();
        }
        String sub = args[0].toLowerCase(Locale.ROOT);
        if (!Set.of("set", "add", "remove").contains(sub)) {
            return List.of();
        }
        // Only the argument being typed is completed, so each further label gets the same kind of
        // suggestions.
        String pre = args[args.length - 1].toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        if ("hand".startsWith(pre)) {
            out.add("hand");
        }
        plugin.categories().all().stream().map(Category::id).filter(id -> id.startsWith(pre)).forEach(out::add);
        // Item keys start at a two-character prefix, and the loop stops once 60 suggestions exist:
        // "s" lists no items, "st" lists keys such as stone up to that limit.
        if (pre.length() >= 2) {
            for (Material m : Material.values()) {
                if (out.size() >= 60) {
                    break;
                }
                try {
                    if (m.isLegacy()) {
                        continue;
                    }
                } catch (Throwable ignored) {
                    // legacy check unavailable: list the material anyway
                }
                String k = m.getKey().getKey();
                if (m.isItem() && k.startsWith(pre)) {
                    out.add(k);
                }
            }
        }
        return out;
    }

    @Override
    public String permission() {
        // Paper applies this permission to the whole command, so reload and debug check
        // golemsorter.admin on top of it in execute.
        return "golemsorter.use";
    }
}
