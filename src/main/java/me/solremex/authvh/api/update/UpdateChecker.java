package me.solremex.authvh.api.update;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Asks Spigot's update API, or the address in the system property "authvh.update-api", for the latest version.
 */
public class UpdateChecker {

    private final JavaPlugin plugin;
    private final int resourceId;

    public UpdateChecker(JavaPlugin plugin, int resourceId) {
        this.plugin = plugin;
        this.resourceId = resourceId;
    }

    // Off the server thread; when the request fails, only a warning is logged.
    public void getVersion(Consumer<String> consumer) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            String api = System.getProperty("authvh.update-api", "https://api.spigotmc.org");
            try (InputStream stream = new URL(api + "/legacy/update.php?resource=" + resourceId).openStream()) {
                consumer.accept(new String(stream.readAllBytes(), StandardCharsets.UTF_8).trim());
            } catch (IOException exception) {
                plugin.getLogger().warning("Cannot look for updates: " + exception);
            }
        });
    }
}
