// Bukkit API stand-in.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {

    private final Map<String, PluginCommand> commands = new HashMap<>();
    private PluginDescriptionFile description;
    private File dataFolder;
    private File configFile;
    private FileConfiguration config;
    private boolean enabled;

    // Called by the server once it has loaded the plugin.
    public final void init(PluginDescriptionFile description) {
        this.description = description;
        this.dataFolder = new File("plugins", description.getName());
        this.configFile = new File(dataFolder, "config.yml");
        description.getSection("commands").keySet().forEach(name -> commands.put(name, new PluginCommand()));
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    // The server enables and disables the plugin through this.
    public final void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public synchronized FileConfiguration getConfig() {
        if (config == null) {
            // Only the data-folder file is read here; Bukkit also sets the jar's config.yml as
            // defaults.
            config = YamlConfiguration.loadConfiguration(configFile);
        }
        return config;
    }

    // Copies the jar's config.yml into the data folder when it is not there.
    public void saveDefaultConfig() {
        if (!configFile.exists()) {
            dataFolder.mkdirs();
            try (InputStream stream = getClass().getClassLoader().getResourceAsStream("config.yml")) {
                Files.copy(stream, configFile.toPath());
            } catch (IOException exception) {
                getLogger().severe("Could not save config.yml: " + exception);
            }
        }
    }

    public void saveConfig() {
        try {
            getConfig().save(configFile);
        } catch (IOException exception) {
            getLogger().severe("Could not save config.yml: " + exception);
        }
    }

    public File getDataFolder() {
        return dataFolder;
    }

    @Override
    public Logger getLogger() {
        // A plain named logger here, whereas Bukkit's PluginLogger also prefixes each record with
        // the plugin name.
        return Logger.getLogger(description.getName());
    }

    @Override
    public PluginDescriptionFile getDescription() {
        return description;
    }

    public Server getServer() {
        return Bukkit.getServer();
    }

    // Null for a command that plugin.yml lacks.
    public PluginCommand getCommand(String name) {
        return commands.get(name);
    }
}
