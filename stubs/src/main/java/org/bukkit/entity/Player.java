// Stand-in for the Paper API and server (stubs/): a player who looks at things, holds items, opens chests,
// breaks blocks, edits signs and reads messages (kept as plain text and printed).
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.command.CommandSender;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public final class Player extends Entity implements CommandSender {

    private final String name;
    private final Set<String> refused = new HashSet<>();
    private final List<String> messages = new ArrayList<>();
    private final PlayerInventory inventory = new PlayerInventory();
    private final Inventory crafting = new Inventory(null, 5);
    private boolean op;
    private Location looking;
    private Inventory open;

    public Player(String name, Location at) {
        super(at);
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean hasPermission(String perm) {
        return !refused.contains(perm) && (op || Bukkit.getServer().permissionDefault(perm, false));
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    /** Takes one permission away from this player. */
    public void refuse(String perm) {
        refused.add(perm);
    }

    @Override
    public void sendMessage(Component message) {
        String text = PlainTextComponentSerializer.plainText().serialize(message);
        messages.add(text);
        System.out.println("[to " + name + "] " + text);
    }

    public List<String> messages() {
        return messages;
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    /** Turns the player's eyes toward a point. */
    public void lookAt(Location at) {
        looking = at.clone();
    }

    /** Walks the line of sight from the eyes in steps of 0.05 blocks; each step gives the point, or null past range. */
    private Location sight(int range, int step) {
        if (looking == null) {
            return null;
        }
        Location eye = getLocation().add(0, 1.62, 0);
        double dx = looking.getX() - eye.getX(), dy = looking.getY() - eye.getY(), dz = looking.getZ() - eye.getZ();
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz), d = step * 0.05;
        return len == 0 || d > range ? null : eye.add(dx / len * d, dy / len * d, dz / len * d);
    }

    /** The first block that is not air on the line of sight within range, or null. */
    public Block getTargetBlockExact(int range) {
        for (int i = 0; ; i++) {
            Location p = sight(range, i);
            if (p == null) {
                return null;
            }
            if (p.getBlock().getType() != Material.AIR) {
                return p.getBlock();
            }
        }
    }

    /** The first other entity (a box 0.8 wide, 1 high) on the line of sight within range, unless a block is in front. */
    public Entity getTargetEntity(int range) {
        for (int i = 0; ; i++) {
            Location p = sight(range, i);
            if (p == null || p.getBlock().getType().isSolid()) {
                return null;
            }
            for (Entity e : getWorld().getEntitiesByClass(Entity.class)) {
                Location l = e.getLocation();
                if (e != this && Math.abs(l.getX() - p.getX()) <= 0.4 && Math.abs(l.getZ() - p.getZ()) <= 0.4
                        && p.getY() >= l.getY() && p.getY() <= l.getY() + 1) {
                    return e;
                }
            }
        }
    }

    public void openInventory(Inventory inv) {
        closeInventory();
        open = inv;
        inv.view(this, true);
    }

    public void closeInventory() {
        if (open != null) {
            open.view(this, false);
            open = null;
        }
    }

    public InventoryView getOpenInventory() {
        return new InventoryView(open != null ? open : crafting);
    }

    /** Fires BlockBreakEvent, then turns the block to air unless the event was cancelled. */
    public void breakBlock(Block b) {
        BlockBreakEvent e = new BlockBreakEvent(b, this);
        Bukkit.getPluginManager().callEvent(e);
        if (!e.isCancelled()) {
            b.setType(Material.AIR);
        }
    }

    /** Finishes editing a sign's front: fires SignChangeEvent, then writes its lines unless cancelled. */
    public void editSign(Block b, String... lines) {
        List<Component> text = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            text.add(Component.text(i < lines.length ? lines[i] : ""));
        }
        SignChangeEvent e = new SignChangeEvent(b, this, text);
        Bukkit.getPluginManager().callEvent(e);
        if (!e.isCancelled() && b.getState(false) instanceof Sign s) {
            for (int i = 0; i < 4; i++) {
                s.getSide(Side.FRONT).line(i, e.line(i));
            }
        }
    }
}
