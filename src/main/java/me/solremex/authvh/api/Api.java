/*
 * Static helpers over the plugin config: colored, prefixed chat messages, config-driven titles,
 * and the command whitelist check.
 */
package me.solremex.authvh.api;

import java.util.List;

import me.solremex.authvh.Main;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public class Api {

    /**
     * Captured once when the class initializes, so Api must first be used after onEnable has set
     * the instance.
     */
    public static Main plugin = Main.getInstance();

    public static String getMsg(String path) {
        // A missing path yields a visible error text that names the path instead of null.
        final String msg = plugin.getConfig().getString("Messages." + path, "&cError: null text \nPath: " + path);
        final String prefix = (plugin.getConfig().getString("Messages.prefix", ""));
        String text = (prefix.length() > 0 ? prefix + msg : msg);
        // For example, prefix "&a[A] " with message "Hi%nthere" becomes "[A] Hi", a newline, then
        // "there", in green, after color translation.
        text = text.replaceAll("%n", "\n");
        return color(text);
    }
    public static String color(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    /**
     * section names the message section; "Registration" reads Messages.Registration.Title.enable.
     */
    public static void sendTitle(Player player, String section) {
        String path = "Messages." + section + ".Title.";
        FileConfiguration config = plugin.getConfig();

        // Nothing is sent unless the enable flag is true. The three ints go to Bukkit's fadeIn,
        // stay, fadeOut parameters, in ticks, in that order.
        if (config.getBoolean(path+"enable")) {
            player.sendTitle(color(config.getString(path+"title-message")),
                    color(config.getString(path+"subtitle-message")),
                    config.getInt(path+"time-to-show"),
                    config.getInt(path+"decay-rate"),
                    config.getInt(path+"show-time"));
        }
    }

    public static boolean equalsWhiteWord(String word){
        // Only the first space-separated word is compared, so arguments never affect the match.
        String[] parts = word.split(" ");
        List<String> stringList = plugin.getConfig().getStringList("Settings.whitelist-cmd");
        for(String whiteWord : stringList){
            if(whiteWord.equalsIgnoreCase(parts[0])){
                return true;
            }
        }
        return false;
    }
}
