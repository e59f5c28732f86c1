/*
 * Checks labelling chests with signs: player.editSign submits the text, and the plugin is expected
 * to turn a [sort] header's words into label ids and an [order] line into the ordered flag. It
 * should then recolour the sign lines and message the player. Breaking the sign should clear only
 * what that sign applied, one tick later.
 */
package dev.lorenzo.golemsorter;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Sign;
import org.bukkit.block.data.type.WallSign;
import org.bukkit.block.sign.Side;
import org.junit.jupiter.api.Test;

/** Job 11: labelling a chest with a sign. */
class SignTest extends ServerTest {

    /** A wall sign hung on the chest's west side. */
    Block signOn(Block chest) {
        Block s = chest.getRelative(BlockFace.WEST);
        s.setType(Material.OAK_WALL_SIGN);
        ((WallSign) s.getBlockData()).setFacing(BlockFace.WEST);
        return s;
    }

    static Component line(Block sign, int i) {
        // Reads the live state, not a snapshot, so colours the plugin set after the edit are seen.
        return ((Sign) sign.getState(false)).getSide(Side.FRONT).line(i);
    }

    static String plain(Component c) {
        return PlainTextComponentSerializer.plainText().serialize(c);
    }

    @Test
    void signLabelsTheChestAndBreakingItClearsIt() {
        Block chest = chest(3, 0);
        Block sign = signOn(chest);
        // Line two mixes a category, a bare item name and an unknown word; the expected ids add
        // books from line three, and bogus is reported and left on the sign.
        player.editSign(sign, "[SORT]", "ores, diamond bogus", "Enchanted Books", "[order]");
        assertEquals(List.of("ores", "item:diamond", "books"), plugin.chests().idsAt(chest));
        assertTrue(plugin.chests().isOrdered(chest));
        assertTrue(String.join("\n", player.messages()).contains("Unknown categories/items: bogus"));
        assertEquals(NamedTextColor.GOLD, line(sign, 0).color());
        assertTrue(plain(line(sign, 1)).endsWith("bogus"));

        player.breakBlock(sign);
        // The label is expected to clear only after a tick.
        server.tick(1);
        assertEquals(List.of(), plugin.chests().idsAt(chest));
        assertFalse(plugin.chests().isOrdered(chest));
        assertTrue(player.messages().contains("[Golems] Chest label removed."));
    }

    @Test
    void orderSignOnlyTidiesAndUnknownWordsAloneLabelNothing() {
        Block chest = chest(3, 0, item(Material.DIRT, 3), item(Material.DIAMOND, 1));
        Block sign = signOn(chest);
        player.editSign(sign, "[order]");
        assertTrue(plugin.chests().isOrdered(chest));
        // An [order]-only sign sorts at once, moving the diamond ahead of dirt into slot 0.
        assertEquals(Material.DIAMOND, inv(chest).getItem(0).getType());
        assertEquals(NamedTextColor.AQUA, line(sign, 0).color());

        // Only unknown words after [sort] turn both the header and that line red.
        player.editSign(sign, "[sort]", "bogus");
        assertEquals(NamedTextColor.RED, line(sign, 0).color());
        assertEquals(NamedTextColor.RED, line(sign, 1).color());
    }

    @Test
    void signNotOnAChestOrWithoutPermissionIsRefused() {
        Block standing = world.getBlockAt(5, 64, 5);
        standing.setType(Material.OAK_SIGN);
        player.editSign(standing, "[sort]", "ores");
        assertEquals(NamedTextColor.RED, line(standing, 0).color());
        assertTrue(player.messages().get(0).contains("directly on a chest"));

        // Signs that applied nothing clear nothing when broken.
        Block chest = chest(3, 0);
        plugin.chests().set(chest, List.of("wood"));
        // This sign applies nothing, so breaking it must keep the wood label; the later refused
        // sign must keep it too.
        player.editSign(signOn(chest), "[sort]", "bogus");
        player.breakBlock(chest.getRelative(BlockFace.WEST));
        player.refuse("golemsorter.use");
        player.editSign(signOn(chest), "[sort]", "ores");
        assertTrue(player.messages().get(2).contains("You can't label chests"));
        player.breakBlock(chest.getRelative(BlockFace.WEST));
        server.tick(1);
        assertEquals(List.of("wood"), plugin.chests().idsAt(chest));
    }
}
