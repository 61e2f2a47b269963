// Bukkit API stand-in.
package org.bukkit.command;

/**
 * Only two of Bukkit's many CommandSender methods.
 */
public interface CommandSender {

    boolean hasPermission(String name);

    void sendMessage(String message);
}
