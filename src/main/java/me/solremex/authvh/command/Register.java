/*
 * Handles the player registration command. After the permission and player checks it rejects
 * players already registered. It then checks the password against the configured length bounds,
 * the optional confirmation and a blacklist. On success it stores the account through
 * DBUpdate.createPlayer and marks the player's Main.playersObj entry both registered and
 * authorized, so no separate login is needed right after registering.
 */
package me.solremex.authvh.command;

import me.solremex.authvh.Events;
import me.solremex.authvh.Main;
import me.solremex.authvh.api.Api;
import me.solremex.authvh.database.DBUpdate;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class Register extends Events implements CommandExecutor {

    /**
     * Held statically and shared by every Register instance; it takes whatever Main.getInstance()
     * returns when the class is first loaded.
     */
    static Main plugin = Main.getInstance();

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (!sender.hasPermission("authvh.register")) {
            sender.sendMessage(Api.getMsg("Errors.not-permission"));
            return true;
        }

        if (!(sender instanceof Player)) {
            sender.sendMessage(Api.getMsg("Errors.console-cmd"));
            return true;
        }

        Player player = (Player)sender;

        if (Main.playersObj.get(player.getUniqueId()).isRegistration()) {
            player.sendMessage(Api.getMsg("Errors.already-register"));
            return true;
        }

        // With the default bounds, a 3-character password fails here and a 17-character one fails
        // at the next check, while lengths 4 through 16 pass. A missing argument is reported as
        // too short.
        if (args.length == 0 || args[0].length() < Main.getInstance().getConfig().getInt("Settings.Registration.password-length-min", 4)) {
            player.sendMessage(Api.getMsg("Errors.password-min"));
            return true;
        }

        if (args[0].length() > Main.getInstance().getConfig().getInt("Settings.Registration.password-length-max", 16)) {
            player.sendMessage(Api.getMsg("Errors.password-max"));
            return true;
        }

        // This runs before the blacklist check, so with confirmation on, a single argument gets
        // the repeat message even if that password is blacklisted.
        if (args.length <= 1 && plugin.getConfig().getBoolean("Settings.Registration.confirm-password", true)) {
            player.sendMessage(Api.getMsg("Errors.repeat-password"));
            return true;
        }

        // List.contains matches exactly and case-sensitively, so "Qwerty" passes a blacklist
        // holding "qwerty".
        if (plugin.getConfig().getStringList("Settings.blacklist-password").contains(args[0])) {
            player.sendMessage(Api.getMsg("Errors.easy-password"));
            return true;
        }

        // args[1] is read only when confirmation is enabled; the earlier check guarantees it
        // exists in that case.
        if (plugin.getConfig().getBoolean("Settings.Registration.confirm-password", true)) {
            if (!args[0].equals(args[1])) {
                player.sendMessage(Api.getMsg("Errors.repeat-password"));
                return true;
            }
        }

        // createPlayer skips the insert when a row already exists for the UUID, and the flags
        // below are set either way.
        DBUpdate.createPlayer(player, args[0]);

        Main.playersObj.get(player.getUniqueId()).setRegistration(true);
        Main.playersObj.get(player.getUniqueId()).setAuthorized(true);

        player.sendMessage(Api.getMsg("Registration.success-register"));
        return true;
    }
}
