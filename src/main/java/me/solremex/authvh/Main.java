/*
 * Plugin entry point and holder of shared static state: the per-player UserCash map, the database
 * connection and the table helper. onEnable sets the instance, starts metrics, writes the default
 * config, then runs key generation and database loading as separate async tasks, and finally logs
 * the load time once an update check answers. onDisable clears the instance, saves the config and
 * disconnects the database.
 */
package me.solremex.authvh;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.solremex.authvh.api.asynchronously.GeneratorStart;
import me.solremex.authvh.api.asynchronously.Loading;
import me.solremex.authvh.api.constructors.UserCash;
import me.solremex.authvh.api.update.UpdateChecker;
import me.solremex.authvh.database.DBConnect;
import me.solremex.authvh.database.DBUpdate;

import org.bstats.bukkit.Metrics;
import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin {

    public static Main instance;

    /**
     * A concurrent map, because entries are read from async chat events and written from the async
     * Loading task as well as the main thread.
     */
    public static Map<UUID, UserCash> playersObj = new ConcurrentHashMap<>();
    public static DBConnect SQL = new DBConnect();
    public static DBUpdate data = new DBUpdate();

    public static Main getInstance() {
        return instance;
    }

    @Override
    public void onEnable() {

        long timeToStartingPlugin = System.currentTimeMillis();

        // Must be set before the async tasks start, since they reach the plugin only through
        // getInstance.
        if (instance == null) instance = this;

        new Metrics(this, 16716);

        // Runs before the tasks that read Secret.key and the database settings from config.
        this.saveDefaultConfig();

        // The two tasks run independently, so their relative order is not fixed.
        Bukkit.getScheduler().runTaskAsynchronously(this, new GeneratorStart());
        Bukkit.getScheduler().runTaskAsynchronously(this, new Loading());

        new UpdateChecker(this, 105885).getVersion(version -> {
            if (!this.getDescription().getVersion().equals(version)) {
                getLogger().info("\033[33mUpdate is available: \033[31mOld " + this.getDescription().getVersion() + "\033[33m" + " ->" + "\033[32m" + " New " + version);
                getLogger().info("\033[33mYou can download it from this link: https://www.spigotmc.org/resources/authvh.105885/");
            }
            // Measured when the version callback runs, so the logged time includes waiting for the
            // version answer.
            getLogger().info("\033[32mTime to load plugin: " + (System.currentTimeMillis() - timeToStartingPlugin) + "ms");
        });
    }

    @Override
    public void onDisable() {
        if (instance != null) instance = null;
        this.saveConfig();
        SQL.disconnect();
        // Logs only when the disconnect actually left the connection closed.
        if (!SQL.isConnected()) {
            getLogger().info("\033[32mDatabase disconnected!");
        }
    }
}
