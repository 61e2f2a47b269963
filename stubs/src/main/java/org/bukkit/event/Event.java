// Bukkit API stand-in.
package org.bukkit.event;

import org.bukkit.entity.Player;

// What the events share: the player they concern (set by the server), and whether they are cancelled.
public abstract class Event {

    private Player player;
    private boolean cancelled;

    public void setPlayer(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
