// Bukkit API stand-in.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {

    UUID getUniqueId();

    /**
     * Computed here from online players' UUIDs; Bukkit's interface leaves it abstract.
     */
    default boolean isOnline() {
        return Bukkit.getOnlinePlayers().stream().anyMatch(player -> player.getUniqueId().equals(getUniqueId()));
    }
}
