// Stand-in for the Paper API (stubs/): the base class of a plugin's main class.
package org.bukkit.plugin.java;

import io.papermc.paper.command.brigadier.BasicCommand;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin extends Plugin {
    private FileConfiguration config;

    public void onEnable() {
    }

    public void onDisable() {
    }

    private Path configFile() {
        return getDataFolder().toPath().resolve("config.yml");
    }

    /** Copies the bundled config.yml into the data folder unless a config file is there. */
    public void saveDefaultConfig() {
        Path f = configFile();
        if (Files.exists(f)) {
            return;
        }
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            Files.createDirectories(f.getParent());
            Files.copy(in, f);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Reads the data folder's config.yml again (empty when there is none). */
    public void reloadConfig() {
        Map<?, ?> map = null;
        if (Files.exists(configFile())) {
            try (Reader r = Files.newBufferedReader(configFile())) {
                map = new Yaml().load(r);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        config = new FileConfiguration(map == null ? Map.of() : map);
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    /** Registers a command under its label and aliases. */
    public void registerCommand(String label, String description, Collection<String> aliases, BasicCommand command) {
        getServer().registerCommand(label, aliases, command);
    }
}
