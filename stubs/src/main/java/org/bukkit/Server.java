// Stand-in for the Paper server (stubs/): loads the plugin, ticks, runs commands; main() is the start.
package org.bukkit;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public final class Server {
    /** Prints plugin log lines the way Paper's console does. */
    private static final Handler CONSOLE_LOG = new Handler() {
        @Override
        public void publish(LogRecord r) {
            System.out.printf("[%tT %s]: [%s] %s%n", r.getMillis(), r.getLevel(), r.getLoggerName(), r.getMessage());
            if (r.getThrown() != null) {
                r.getThrown().printStackTrace(System.out);
            }
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    private final List<World> worlds;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    /** plugin.yml permission -> its default ("true", "op", "false"). */
    private final Map<String, String> permissions = new HashMap<>();
    /** Lower-case label or alias -> command. */
    private final Map<String, BasicCommand> commands = new HashMap<>();
    private JavaPlugin plugin;

    private Server(List<World> worlds) {
        this.worlds = worlds;
    }

    /** Boots a server in folder with one new world "world" and enables the plugin. */
    public static Server start(Path folder) {
        return start(folder, List.of(new World("world")));
    }

    /** Boots a server in folder over these worlds (kept from an earlier run) and enables the plugin. */
    public static Server start(Path folder, List<World> worlds) {
        Server s = new Server(worlds);
        Bukkit.server = s;
        Map<?, ?> yml = new Yaml().load(Server.class.getClassLoader().getResourceAsStream("plugin.yml"));
        if (yml.get("permissions") instanceof Map<?, ?> perms) {
            perms.forEach((perm, p) -> s.permissions.put((String) perm,
                    String.valueOf(p instanceof Map<?, ?> m ? m.get("default") : null)));
        }
        String name = (String) yml.get("name");
        try {
            s.plugin = (JavaPlugin) Class.forName((String) yml.get("main")).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Logger log = Logger.getLogger(name);
        log.setUseParentHandlers(false);
        if (!Arrays.asList(log.getHandlers()).contains(CONSOLE_LOG)) {
            log.addHandler(CONSOLE_LOG);
        }
        s.plugin.init(name, folder.resolve("plugins").resolve(name).toFile(), log, s);
        log.info("Enabling " + name + " v" + yml.get("version"));
        s.plugin.onEnable();
        return s;
    }

    /** Disables the plugin. */
    public void stop() {
        plugin.getLogger().info("Disabling " + plugin.getName());
        plugin.onDisable();
    }

    public JavaPlugin plugin() {
        return plugin;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public List<World> getWorlds() {
        return worlds;
    }

    public int getCurrentTick() {
        return scheduler.getCurrentTick();
    }

    /** Advances n ticks, running the tasks due. */
    public void tick(int n) {
        scheduler.tick(n);
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    /** A new player joining at the location. */
    public Player addPlayer(String name, Location at) {
        Player p = new Player(name, at);
        at.getWorld().addEntity(p);
        return p;
    }

    /** Whether a player (op or not) has perm by its plugin.yml default; an unknown perm is op-only. */
    public boolean permissionDefault(String perm, boolean op) {
        return switch (permissions.getOrDefault(perm, "op")) {
            case "true" -> true;
            case "false" -> false;
            default -> op;
        };
    }

    /** Called by JavaPlugin.registerCommand. */
    public void registerCommand(String label, Collection<String> aliases, BasicCommand command) {
        commands.put(label.toLowerCase(Locale.ROOT), command);
        aliases.forEach(a -> commands.put(a.toLowerCase(Locale.ROOT), command));
    }

    /** The words of a command line, the label first ("/" dropped); limit as in String.split. */
    private static String[] words(String line, int limit) {
        return line.stripLeading().replaceFirst("^/", "").split(" +", limit);
    }

    /** Runs a command line as sender; false if there is no such command. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] w = words(line, 0);
        BasicCommand c = commands.get(w[0].toLowerCase(Locale.ROOT));
        if (c == null) {
            return false;
        }
        if (c.permission() != null && !sender.hasPermission(c.permission())) {
            sender.sendMessage(Component.text("I'm sorry, but you do not have permission to perform this command.",
                    NamedTextColor.RED));
        } else {
            c.execute(new CommandSourceStack(sender), Arrays.copyOfRange(w, 1, w.length));
        }
        return true;
    }

    /** The command's suggestions for the line's last word (a trailing space starts an empty one). */
    public List<String> complete(CommandSender sender, String line) {
        String[] w = words(line, -1);
        BasicCommand c = commands.get(w[0].toLowerCase(Locale.ROOT));
        if (c == null || c.permission() != null && !sender.hasPermission(c.permission())) {
            return List.of();
        }
        return List.copyOf(c.suggest(new CommandSourceStack(sender), Arrays.copyOfRange(w, 1, w.length)));
    }

    /**
     * The start: boots a server in args[0] with a stone floor, then runs the console commands read
     * from standard input, ticking a second after each, until "stop" or the end of input.
     */
    public static void main(String[] args) throws IOException {
        Server s = start(Path.of(args[0]));
        World world = s.worlds.get(0);
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                world.getBlockAt(x, 63, z).setType(Material.STONE);
            }
        }
        System.out.println("[Server] Done. Type commands, 'stop' to quit.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.strip().equals("stop"); ) {
            if (line.isBlank()) {
                continue;
            }
            if (!s.dispatchCommand(s.console, line)) {
                System.out.println("Unknown command.");
            }
            s.tick(20);
        }
        s.stop();
    }
}
