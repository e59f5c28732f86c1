package dev.lorenzo.golemsorter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.block.DoubleChest;
import org.bukkit.block.Lidded;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/** Sorts a chest's contents into a clean, compact arrangement. */
public final class ChestOrganizer {

    private final GolemSorterPlugin plugin;
    private final Set<String> pending = new HashSet<>();

    public ChestOrganizer(GolemSorterPlugin plugin) {
        this.plugin = plugin;
    }

    /** Common modifier/form words used to split any provider's naming into a base + modifiers. */
    private static final String[] PREFIXES = {"raw_", "cooked_", "baked_", "stripped_", "polished_",
        "smooth_", "cut_", "chiseled_", "cracked_", "mossy_", "infested_", "deepslate_", "waxed_",
        "exposed_", "weathered_", "oxidized_", "enchanted_", "golden_", "suspicious_", "dried_",
        "glistering_", "popped_", "music_disc_"};

    /** Cached suffix/prefix frequencies, computed once over the item registry. */
    private static Map<String, Integer> suffixCount;
    private static Map<String, Integer> prefixCount;

    /** Name with modifier prefixes stripped — the within-family ordering key. */
    static String stripped(ItemStack i) {
        String id = i.getType().getKey().getKey();
        boolean again = true;
        while (again) { again = false;
            // Prefixes are stripped repeatedly until none match, so stacked modifiers come off in
            // any order. For example, "waxed_weathered_cut_copper" becomes "weathered_cut_copper",
            // then "cut_copper", then "copper". The length check stops an id that is exactly a
            // prefix from becoming empty.
            for (String p : PREFIXES) if (id.startsWith(p) && id.length() > p.length()) { id = id.substring(p.length()); again = true; } }
        return id;
    }

    /** Frequency of each trailing/leading _-joined segment pattern across all item materials. */
    private static void countAffixes() {
        var suf = new HashMap<String, Integer>();
        var pre = new HashMap<String, Integer>();
        for (Material m : Material.values()) {
            // A material whose legacy check throws is still counted, as long as it is an item.
            try { if (m.isLegacy()) continue; } catch (Throwable ignored) { }
            if (!m.isItem()) continue;
            String[] t = m.getKey().getKey().split("_");
            // Each id counts every trailing and leading run of its segments, including the whole
            // id. For example, "oak_planks" adds suffixes "planks" and "oak_planks", and prefixes
            // "oak" and "oak_planks".
            for (int k = 1; k <= t.length; k++) {
                suf.merge(String.join("_", Arrays.copyOfRange(t, t.length - k, t.length)), 1, Integer::sum);
                pre.merge(String.join("_", Arrays.copyOfRange(t, 0, k)), 1, Integer::sum);
            }
        }
        // The maps are assigned only after the full scan, so a partial count is never cached.
        suffixCount = suf; prefixCount = pre;
    }

    /**
     * Name family of an item: the longest proper suffix of its id shared by at least three item
     * materials, otherwise the longest such prefix, otherwise the full id. Families are discovered
     * from the registry, so no examples are hardcoded.
     */
    static String group(ItemStack i) {
        // Counts are computed on the first call and then reused for the life of the class.
        if (suffixCount == null) countAffixes();
        String id = i.getType().getKey().getKey();
        if (id.startsWith("disc_fragment")) return "music_disc"; // vanilla: fragments sit next to discs
        String[] t = id.split("_");
        // The loop starts below t.length, so the whole id is never its own family, and longer
        // suffixes are tried first. A single-word id skips both loops and falls through to the
        // full id.
        for (int k = t.length - 1; k >= 1; k--) {
            String suf = String.join("_", Arrays.copyOfRange(t, t.length - k, t.length));
            if (suffixCount.getOrDefault(suf, 0) >= 3) return suf;
        }
        for (int k = t.length - 1; k >= 1; k--) {
            String pre = String.join("_", Arrays.copyOfRange(t, 0, k));
            if (prefixCount.getOrDefault(pre, 0) >= 3) return pre;
        }
        return id;
    }

    /** Family key with tokens reversed, so families sort by their last word rather than a shared
     *  leading word. */
    static String groupOrder(ItemStack i) {
        String[] t = group(i).split("_");
        StringBuilder sb = new StringBuilder();
        // Each token is followed by a space. For example, family "stone_bricks" becomes "bricks
        // stone ".
        for (int k = t.length - 1; k >= 0; k--) sb.append(t[k]).append(' ');
        return sb.toString();
    }

    /** Stable string for an item's exact metadata, used as a sort tiebreaker. */
    private static String metaKey(ItemStack s) {
        // The empty key sorts before any meta string, so plain items come before customised items
        // of the same id.
        if (!s.hasItemMeta()) return "";
        try { return s.getItemMeta().getAsString(); }
        catch (Throwable t) { return String.valueOf(s.getItemMeta().hashCode()); }
    }

    /** Position of the item's first category in the configured order, or MAX_VALUE if it has none. */
    private int categoryRank(ItemStack i, Map<String, Integer> rank) {
        List<Category> cats = plugin.categories().categoriesFor(i);
        // Items with no category, or whose category is missing from the rank map, sort after every
        // configured category.
        if (cats.isEmpty()) return Integer.MAX_VALUE;
        return rank.getOrDefault(cats.get(0).id(), Integer.MAX_VALUE);
    }

    /** Stack same exact items together (merges partial stacks like vanilla), then sort by category. */
    public ItemStack[] organized(ItemStack[] contents) {
        List<ItemStack> merged = new ArrayList<>();
        for (ItemStack s : contents) {
            if (s == null || s.isEmpty()) continue;
            // Each stack is cloned before merging, so the arrays and stacks passed in are never
            // changed here.
            ItemStack rest = s.clone();
            // Merging is first-fit into earlier partial stacks. For example, 40 and 40 cobblestone
            // at max 64 become 64 and 16.
            for (ItemStack m : merged) {
                if (rest.getAmount() <= 0) break;
                if (m.getAmount() < m.getMaxStackSize() && m.isSimilar(rest)) {
                    int move = Math.min(rest.getAmount(), m.getMaxStackSize() - m.getAmount());
                    m.setAmount(m.getAmount() + move);
                    rest.setAmount(rest.getAmount() - move);
                }
            }
            if (rest.getAmount() > 0) merged.add(rest);
        }

        Map<String, Integer> rank = new HashMap<>();
        int r = 0;
        for (Category c : plugin.categories().all()) rank.put(c.id(), r++);
        // Keyed by identity because ItemStack equality depends on type, amount and meta, so two
        // full stacks of one item are equal. Identity keeps one entry per stack, and each category
        // is looked up once instead of on every comparison.
        Map<ItemStack, Integer> ranks = new IdentityHashMap<>();
        for (ItemStack s : merged) ranks.put(s, categoryRank(s, rank));

        merged.sort(Comparator
            // 1. the sorter's categories (item-type tags), in their configured order
            .comparingInt((ItemStack s) -> ranks.get(s))
            // 2. the item's own name family
            .thenComparing(ChestOrganizer::groupOrder)
            // 3. base name without modifier prefixes, then full id, then metadata
            .thenComparing(ChestOrganizer::stripped)
            .thenComparing(s -> s.getType().getKey().getKey())
            .thenComparing(ChestOrganizer::metaKey)
            // 4. fullest stacks first
            .thenComparing(Comparator.comparingInt(ItemStack::getAmount).reversed()));

        // The output has the same length as the input so it can go straight back through
        // setStorageContents. Unused slots stay null.
        ItemStack[] out = new ItemStack[contents.length];
        for (int i = 0; i < merged.size() && i < out.length; i++) out[i] = merged.get(i);
        return out;
    }

    public boolean isOrganized(Inventory inv) {
        ItemStack[] now = inv.getStorageContents();
        ItemStack[] want = organized(now);
        for (int i = 0; i < now.length; i++) {
            // Empty stacks count as null because organized() leaves empty slots null.
            ItemStack a = (now[i] == null || now[i].isEmpty()) ? null : now[i];
            // Any difference in type, amount or meta counts as unsorted.
            if (!Objects.equals(a, want[i])) return false;   // exact clone equality
        }
        return true;
    }

    /** True if this chest or its partner half has viewers, or a nearby player has it open. */
    public static boolean inUse(Block chest) {
        // The partner is null for a single chest, and the loop skips it.
        Block other = ChestIndex.partner(chest);
        for (Block half : new Block[] {chest, other})
            if (half != null && half.getState(false) instanceof Chest c
                    && !c.getBlockInventory().getViewers().isEmpty()) return true;
        Location center = chest.getLocation().add(0.5, 0.5, 0.5);
        for (Player p : chest.getWorld().getPlayers()) {
            // 144 is 12 squared, so only players within 12 blocks of the chest centre are checked.
            if (p.getLocation().distanceSquared(center) > 144) continue;   // only nearby players are checked
            var h = p.getOpenInventory().getTopInventory().getHolder(false);
            List<Block> open = new ArrayList<>(2);
            if (h instanceof DoubleChest dc) {
                if (dc.getLeftSide(false) instanceof BlockState l) open.add(l.getBlock());
                if (dc.getRightSide(false) instanceof BlockState r) open.add(r.getBlock());
            } else if (h instanceof BlockState bs) open.add(bs.getBlock());
            for (Block b : open) if (b.equals(chest) || b.equals(other)) return true;
        }
        return false;
    }

    /**
     * Sort a chest's contents — but never one anyone has open. Returns false if the chest has no
     * inventory or is in use.
     */
    public boolean organize(Block chest, boolean animate) {
        Inventory inv = ChestIndex.inventoryOf(chest);
        if (inv == null || inUse(chest)) return false;
        // This skips rewriting the inventory and playing the animation when nothing would move.
        if (isOrganized(inv)) return true;   // already the organized layout — skip the sort + animation
        inv.setStorageContents(organized(inv.getStorageContents()));
        if (animate) {
            Location c = chest.getLocation().add(0.5, 0.5, 0.5);
            chest.getWorld().playSound(c, Sound.BLOCK_CHEST_OPEN, 0.5f, 1.1f);
            chest.getWorld().playSound(c, Sound.ITEM_BUNDLE_INSERT, 0.8f, 1.0f);   // organizing rustle
            if (chest.getState(false) instanceof Lidded lidded) {   // brief lid flutter
                lidded.open();
                // The lid stays open for 20 ticks, one second, before closing.
                Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    if (chest.getState(false) instanceof Lidded lid) lid.close();
                    chest.getWorld().playSound(c, Sound.BLOCK_CHEST_CLOSE, 0.5f, 1.1f);
                }, 20L);
            }
        }
        return true;
    }

    /** After a deposit into an ordered chest, re-sort it a few ticks later, at most once per chest. */
    public void afterDeposit(Block chest) {
        Block c = ChestIndex.canonical(chest);
        // The key is built from the world and the canonical block, so both halves of a double
        // chest share one pending entry.
        String key = c.getWorld().getUID() + ":" + ChestIndex.blockKey(c);
        if (!pending.add(key)) return;                     // already scheduled for this chest
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // The key is removed before organizing, so a deposit that arrives after this point
            // schedules a fresh re-sort.
            pending.remove(key);
            // The chest is checked again because it may have been broken or unmarked during the
            // 5-tick delay.
            if (ChestIndex.isSortChest(c.getType()) && plugin.chests().isOrdered(c)) organize(c, false);
        }, 5L);
    }
}
