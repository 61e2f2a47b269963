// Bukkit API stand-in.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Event;

public class InventoryClickEvent extends Event {

    public HumanEntity getWhoClicked() {
        // Gives null until setPlayer is called, unlike Bukkit, which returns the player of the
        // inventory view.
        return getPlayer();
    }
}
