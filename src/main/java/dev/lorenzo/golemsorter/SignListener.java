package dev.lorenzo.golemsorter;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.JoinConfiguration;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Sign;
import org.bukkit.block.data.type.WallSign;
import org.bukkit.block.sign.Side;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.SignChangeEvent;

/**
 * Lets players label chests by putting a sign on them:
 *
 *   Line 1: the sort tag (default [sort], configurable) or [order] for plain tidying
 *   Lines 2-4: categories and/or item names, separated by spaces or commas.
 *              [order] anywhere on a line also enables tidying.
 *
 * Breaking the sign clears the label again.
 */
public final class SignListener implements Listener {

    private final GolemSorterPlugin plugin;

    static final String ORDER = "[order]";

    public SignListener(GolemSorterPlugin plugin) {
        this.plugin = plugin;
    }

    private static String plain(Component c) {
        // A missing line becomes "", so empty lines are skipped. Surrounding spaces are trimmed
        // before comparing.
        return c == null ? "" : PlainTextComponentSerializer.plainText().serialize(c).trim();
    }

    /** The chest a sort sign is attached to (wall-mounted: the block behind it; standing: the block below). */
    static Block attachedChest(Block sign) {
        Block target;
        if (sign.getBlockData() instanceof WallSign ws) {
            // A wall sign faces away from the block it hangs on, so the supporting block is in the
            // opposite direction.
            target = sign.getRelative(ws.getFacing().getOppositeFace());
        } else {
            target = sign.getRelative(BlockFace.DOWN);
        }
        // Null when the supporting block is not a chest type the plugin sorts into.
        return ChestIndex.isSortChest(target.getType()) ? target : null;
    }

    private boolean isOurSign(String firstLine) {
        return firstLine.equalsIgnoreCase(plugin.settings().signTag())
                || firstLine.equalsIgnoreCase(ORDER);
    }

    /**
     * HIGH priority lets most other handlers run first. ignoreCancelled skips edits another plugin
     * already blocked.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onSignChange(SignChangeEvent e) {
        String tag = plugin.settings().signTag();
        String first = plain(e.line(0));
        if (!isOurSign(first)) {
            return;
        }
        boolean order = first.equalsIgnoreCase(ORDER);

        Player p = e.getPlayer();
        if (!p.hasPermission("golemsorter.use")) {
            p.sendMessage(plugin.msg("<red>You can't label chests for golems."));
            return; // sign still exists, just does nothing
        }
        Block chest = attachedChest(e.getBlock());
        if (chest == null) {
            p.sendMessage(plugin.msg("<red>Put the " + tag + " sign directly on a chest or trapped chest."));
            // The red tag shows the sign is not active, while its text stays.
            e.line(0, Component.text(tag, NamedTextColor.RED));
            return;
        }

        // [order] enables tidying. Every other line is first tried as one label, e.g. "Enchanted Books"
        // (spaces allowed inside); otherwise it is split on spaces/commas so a line can hold several labels.
        Set<String> ids = new LinkedHashSet<>();
        List<String> unknown = new ArrayList<>();
        for (int i = 1; i <= 3; i++) {
            String line = plain(e.line(i));
            if (line.isEmpty()) {
                continue;
            }
            if (line.equalsIgnoreCase(ORDER)) {
                order = true;
                e.line(i, Component.text(ORDER, NamedTextColor.AQUA));
                continue;
            }
            String whole = plugin.parseLabel(line);
            if (whole != null) {
                ids.add(whole);
                e.line(i, plugin.labelComponent(whole));
                continue;
            }
            List<Component> parts = new ArrayList<>();
            // Splits on runs of commas and whitespace. ", a" yields an empty first token, which is
            // skipped below.
            for (String token : line.split("[,\\s]+")) {
                if (token.isEmpty()) {
                    continue;
                }
                if (token.equalsIgnoreCase(ORDER)) {
                    order = true;
                    parts.add(Component.text(ORDER, NamedTextColor.AQUA));
                    continue;
                }
                String label = plugin.parseLabel(token);
                if (label == null) {
                    unknown.add(token);
                    parts.add(Component.text(token, NamedTextColor.RED));
                } else {
                    ids.add(label);
                    parts.add(plugin.labelComponent(label));
                }
            }
            // Rewrites the line from its tokens, so unknown names stay visible in red next to the
            // recognized ones.
            e.line(i, Component.join(JoinConfiguration.separator(Component.text(", ", NamedTextColor.GRAY)), parts));
        }
        if (!unknown.isEmpty()) {
            p.sendMessage(plugin.msg("<red>Unknown categories/items: " + String.join(", ", unknown)
                    + "<gray>  (see <white>/gsort list</white>)"));
        }
        if (ids.isEmpty() && !order) {
            // Keep the text (players expect what they typed to stay) but show it's not applied.
            e.line(0, Component.text(first, NamedTextColor.RED));
            return;
        }
        // Labeled chests get a gold tag; [order]-only signs show "[order]" in aqua.
        e.line(0, Component.text(ids.isEmpty() ? ORDER : tag,
                ids.isEmpty() ? NamedTextColor.AQUA : NamedTextColor.GOLD));
        // An [order]-only sign stores an empty label list, replacing any labels set earlier by
        // command.
        plugin.chests().set(chest, List.copyOf(ids));
        plugin.chests().setOrdered(chest, order);
        if (!ids.isEmpty()) {
            p.sendMessage(plugin.msg("<green>Golems will now store <white>"
                    + plugin.describe(List.copyOf(ids)) + "</white> in this chest."));
        }
        if (order) {
            p.sendMessage(plugin.msg("<aqua>Golems will keep this chest tidy (stacks merged, similar items together)."));
            // Tidies at once, so the effect is visible right away.
            plugin.organizer().organize(chest, true);
        }
    }

    /**
     * MONITOR with ignoreCancelled: acts only on breaks no other plugin cancelled, and does not
     * change the event.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSignBreak(BlockBreakEvent e) {
        Block b = e.getBlock();
        if (!(b.getState(false) instanceof Sign sign)) {
            return;
        }
        // Only the front side is read; a tag written on the back does not count. Only an applied sign
        // (gold tag or aqua [order]) clears: a refused or red sign never set anything.
        Component tagLine = sign.getSide(Side.FRONT).line(0);
        if (!isOurSign(plain(tagLine))
                || !(NamedTextColor.GOLD.equals(tagLine.color()) || NamedTextColor.AQUA.equals(tagLine.color()))) {
            return;
        }
        Block chest = attachedChest(b);
        if (chest == null) {
            return;
        }
        // Clear next tick, after the break has gone through.
        Bukkit.getScheduler().runTask(plugin, () -> {
            // The chest may have gone in the meantime. Only a chest that still exists is cleared.
            if (!ChestIndex.isSortChest(chest.getType())) {
                return;
            }
            plugin.chests().set(chest, List.of());
            plugin.chests().setOrdered(chest, false);
            e.getPlayer().sendMessage(plugin.msg("<yellow>Chest label removed."));
        });
    }
}
