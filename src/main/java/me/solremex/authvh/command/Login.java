/*
 * Handles the player login command. It checks permission and that the sender is a player, then
 * reads that player's entry from Main.playersObj and refuses if it is already authorized or not
 * yet registered. The stored ciphertext is fetched with DBUpdate.getPassword, decrypted with the
 * UUID string as key and compared with the first argument; only on a match is the entry marked
 * authorized. Every path returns true, so Bukkit never prints the command's usage text.
 */
package me.solremex.authvh.command;

import java.util.Objects;

import me.solremex.authvh.Events;
import me.solremex.authvh.Main;
import me.solremex.authvh.api.Api;
import me.solremex.authvh.cryptography.AES256;
import me.solremex.authvh.database.DBUpdate;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class Login extends Events implements CommandExecutor {

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (!sender.hasPermission("authvh.login")) {
            sender.sendMessage(Api.getMsg("Errors.not-permission"));
            return true;
        }

        if (!(sender instanceof Player)) {
            sender.sendMessage(Api.getMsg("Errors.console-cmd"));
            return true;
        }

        Player player = (Player)sender;

        // The entry is read without a null check, so it must be in playersObj before the player
        // can run this command.
        if (Main.playersObj.get(player.getUniqueId()).isAuthorized()) {
            player.sendMessage(Api.getMsg("Errors.already-login"));
            return true;
        }

        if (!Main.playersObj.get(player.getUniqueId()).isRegistration()) {
            player.sendMessage(Api.getMsg("Errors.reg-first"));
            return true;
        }

        if (args.length == 0 || args[0].isEmpty()) {
            player.sendMessage(Api.getMsg("Errors.password-required"));
            return true;
        }

        // The comparison is exact and case-sensitive, and any arguments after the first are
        // ignored.
        if (!Objects.equals(AES256.decrypt(DBUpdate.getPassword(player.getUniqueId()),
                player.getUniqueId().toString()), args[0])) {
            player.sendMessage(Api.getMsg("Errors.wrong-password"));
            return true;
        }

        // Only the in-memory flag changes; nothing is written to the database on login.
        Main.playersObj.get(player.getUniqueId()).setAuthorized(true);
        player.sendMessage(Api.getMsg("Authorization.success-login"));

        return true;
    }
}
