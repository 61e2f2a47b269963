/*
 * Handles an admin command that deletes a stored account. After a permission check it expects the
 * player name as the second argument and deletes the database row for that player's UUID through
 * DBUpdate.delAccount. It then resets or drops the player's entry in Main.playersObj, so the
 * shared in-memory state matches the database.
 */
package me.solremex.authvh.command;

import java.util.Objects;

import me.solremex.authvh.Main;
import me.solremex.authvh.api.Api;
import me.solremex.authvh.database.DBUpdate;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;

public class Account implements CommandExecutor {

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (!sender.hasPermission("authvh.admin.account.delete")) {
            sender.sendMessage(Api.getMsg("Errors.not-permission"));
            return true;
        }

        // The first argument must be present, but its value is never checked; only args[1] names
        // the player, so args {"delete", "Steve"} or {"x", "Steve"} both remove Steve's account.
        if (args.length == 0 || args[0].isEmpty()) {
            sender.sendMessage(Api.getMsg("Errors.unknown-args"));
            return true;
        }

        if (args.length < 2 || args[1].isEmpty()) {
            sender.sendMessage(Api.getMsg("Errors.player-required"));
            return true;
        }

        // Looking up a player by name returns an object even for a name that never joined, and the
        // delete runs against the UUID it resolves.
        OfflinePlayer player = Bukkit.getOfflinePlayer(args[1]);
        DBUpdate.delAccount(Objects.requireNonNull(player.getUniqueId()));

        // Clearing both flags means a player still in memory must register again before Login will
        // accept them.
        if (Main.playersObj.get(player.getUniqueId()) != null) {
            Main.playersObj.get(player.getUniqueId()).setAuthorized(false);
            Main.playersObj.get(player.getUniqueId()).setRegistration(false);
        }
        // Listeners and commands read an online player's entry.
        if (!player.isOnline()) Main.playersObj.remove(player.getUniqueId());

        sender.sendMessage(Api.getMsg("Account.delete"));
        return true;
    }
}
