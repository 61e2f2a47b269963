// Bukkit API stand-in.
package org.bukkit.entity;

import java.net.InetSocketAddress;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public interface Player extends HumanEntity, OfflinePlayer, CommandSender {

    String getName();

    InetSocketAddress getAddress();

    Player getPlayer();

    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);

    // Says the line as the player: a line starting with "/" runs that command.
    void chat(String line);
}
