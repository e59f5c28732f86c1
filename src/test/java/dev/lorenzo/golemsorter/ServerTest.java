package dev.lorenzo.golemsorter;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.CopperGolem;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** Boots the stand-in server with the plugin enabled from plugin.yml, on a stone floor at y 63, with a player at 0,64,0. */
abstract class ServerTest {

    @TempDir
    Path dir;
    Server server;
    World world;
    GolemSorterPlugin plugin;
    Player player;

    @BeforeEach
    void boot() {
        server = Server.start(dir);
        world = server.getWorlds().get(0);
        plugin = (GolemSorterPlugin) server.plugin();
        for (int x = -24; x <= 24; x++) {
            for (int z = -24; z <= 24; z++) {
                world.getBlockAt(x, 63, z).setType(Material.STONE);
            }
        }
        player = server.addPlayer("alex", new Location(world, 0.5, 64, 0.5));
    }

    @AfterEach
    void shutdown() {
        server.stop();
    }

    Block chest(int x, int z, ItemStack... items) {
        Block b = world.getBlockAt(x, 64, z);
        b.setType(Material.CHEST);
        for (int i = 0; i < items.length; i++) {
            ChestIndex.inventoryOf(b).setItem(i, items[i]);
        }
        return b;
    }

    static ItemStack item(Material m, int amount) {
        return new ItemStack(m, amount);
    }

    /** The player runs a command and gets back what it was told, a line a message. */
    String run(String command) {
        player.messages().clear();
        server.dispatchCommand(player, command);
        return String.join("\n", player.messages());
    }

    /** The same, looking at a block. */
    String at(Block b, String command) {
        player.lookAt(b.getLocation().add(0.5, 0.5, 0.5));
        return run(command);
    }

    CopperGolem golem(double x, double z, ItemStack hand) {
        CopperGolem g = new CopperGolem(new Location(world, x, 64, z));
        world.addEntity(g);
        if (hand != null) {
            g.getEquipment().setItemInMainHand(hand);
        }
        return g;
    }

    Path config() {
        return dir.resolve("plugins/GolemSorter/config.yml");
    }

    /** Edits the plugin's config.yml (read again on reload or restart). */
    void edit(String from, String to) throws Exception {
        String s = Files.readString(config());
        assertTrue(s.contains(from), from);
        Files.writeString(config(), s.replace(from, to));
    }

    /** The labelled chests the index finds around the player. */
    List<Block> indexed() {
        List<Block> found = new ArrayList<>();
        plugin.chests().forEachInRange(player.getLocation(), 8, 2, (b, ids) -> found.add(b));
        return found;
    }

    static Inventory inv(Block b) {
        return ChestIndex.inventoryOf(b);
    }
}
