// Stand-in for the Paper API (stubs/): a plugin as the server sees it.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;

public abstract class Plugin {
    private String name;
    private File dataFolder;
    private Logger logger;
    private Server server;

    /** Called once by the server that loads the plugin, before onEnable. */
    public final void init(String name, File dataFolder, Logger logger, Server server) {
        this.name = name;
        this.dataFolder = dataFolder;
        this.logger = logger;
        this.server = server;
    }

    public String getName() {
        return name;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public Logger getLogger() {
        return logger;
    }

    public Server getServer() {
        return server;
    }
}
