/*
 * Connects to the database off the main thread, and on failure logs the exception and disables the
 * plugin. Only once a connection is up does it create the table, register the Events listener,
 * replay the join logic for players already online, and bind the register, login and account
 * commands, so gating and commands exist only with a working database.
 */
package me.solremex.authvh.api.asynchronously;

import java.io.IOException;
import java.sql.SQLException;

import me.solremex.authvh.Events;
import me.solremex.authvh.Main;
import me.solremex.authvh.command.Account;
import me.solremex.authvh.command.Login;
import me.solremex.authvh.command.Register;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;

public class Loading implements Runnable{
    @Override
    public void run() {
        try {
            Main.SQL.connect();
        } catch (IOException | ClassNotFoundException | SQLException e) {
            Main.getInstance().getLogger().warning("\033[31m§cDatabase not connected!");
            Main.getInstance().getLogger().warning("Exception: " + e);
            Main.getInstance().getServer().getPluginManager().disablePlugin(Main.getInstance());
        }

        // Decided by isConnected rather than the catch, so nothing is registered unless the
        // connection really came up.
        if (Main.SQL.isConnected()) {
            Main.getInstance().getLogger().info("\033[32mDatabase is connected!");
            Main.data.createTable();
            Events events = new Events();
            Main.getInstance().getServer().getPluginManager().registerEvents(events, Main.getInstance());
            // Players who joined before this get what their join would have given.
            for (Player player : Main.getInstance().getServer().getOnlinePlayers()) {
                // Players already cached are skipped so their entries are not replaced. The event
                // is built with a null join message.
                if (!Main.playersObj.containsKey(player.getUniqueId())) events.onPlayerJoin(new PlayerJoinEvent(player, null));
            }
            Main.getInstance().getCommand("register").setExecutor(new Register());
            Main.getInstance().getCommand("login").setExecutor(new Login());
            Main.getInstance().getCommand("account").setExecutor(new Account());
        }
    }
}
