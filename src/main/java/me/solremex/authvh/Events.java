/*
 * Gates what a player can do by their login state, kept per UUID in Main.playersObj. On join the
 * player either resumes a stored session, when the session is recent and the address matches, or
 * gets a fresh UserCash whose registration flag comes from the database and is prompted to
 * register or log in. On quit, a registered and authorized player gets a session timestamp if
 * sessions are enabled in config. The other handlers cancel chat, movement, block, damage,
 * inventory, item, bucket and interact events through checkIn, and cancel commands unless they are
 * whitelisted. Every handler except onPlayerJoin reads the player's entry, which onPlayerJoin puts
 * there.
 */
package me.solremex.authvh;

import java.net.InetSocketAddress;
import java.util.UUID;

import me.solremex.authvh.api.Api;
import me.solremex.authvh.api.constructors.UserCash;
import me.solremex.authvh.database.DBUpdate;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerPickupItemEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class Events implements Listener {

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent e) {
        UUID uuid = e.getPlayer().getUniqueId();
        // May be null when the socket address is missing or unresolved, and a null address never
        // resumes a session.
        String address = addressOf(e.getPlayer());

        // A session resumes only when all three hold: an entry is still cached from an earlier
        // visit, fewer seconds than Settings.Authorization.session.time have passed since it was
        // stored, and the join address equals the stored one.
        if (Main.playersObj.get(uuid) != null && Main.playersObj.get(uuid).isSession()
                && address != null && address.equals(Main.playersObj.get(uuid).getAddress())) {
            // The cached entry is reused, so its registration flag stays as it was, and returning
            // skips the register or login prompts.
            Main.playersObj.get(uuid).setAuthorized(true);
            e.getPlayer().sendMessage(Api.getMsg("Authorization.auto-login"));
            return;
        } else {
            // Authorized starts false, so a new entry always needs a login, even for a player
            // already in the database.
            final UserCash userCash = new UserCash(uuid, DBUpdate.exists(uuid));
            userCash.setAddress(address);
            // Replaces any older entry, for example one whose session expired or whose address
            // changed, which drops its authorized flag.
            Main.playersObj.put(e.getPlayer().getUniqueId(), userCash);
        }
        // A fresh entry is never authorized, so registered players always reach the else branch
        // and get the login prompt.
        if (!Main.playersObj.get(uuid).isRegistration()) {
            Api.sendTitle(e.getPlayer(), "Registration");
            e.getPlayer().sendMessage(Api.getMsg("Registration.first-join"));
        } else if (!Main.playersObj.get(uuid).isAuthorized()) {
            e.getPlayer().sendMessage(Api.getMsg("Authorization.login"));
            Api.sendTitle(e.getPlayer(),"Authorization");
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent e){
        UUID uuid = e.getPlayer().getUniqueId();

        // Unregistered players never get a session stamped.
        if(!Main.playersObj.get(uuid).isRegistration()) return;
        if(Main.getInstance().getConfig().getBoolean("Settings.Authorization.session.enable")){
            if(Main.playersObj.get(uuid).isAuthorized()){
                // Stamps the quit time in milliseconds, and isSession measures elapsed seconds
                // from this on the next join.
                Main.playersObj.get(uuid).setUserSession();
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerChat(AsyncPlayerChatEvent e) {
        UUID uuid = e.getPlayer().getUniqueId();
        // The result of checkIn is written in both directions, so for a logged-in player this also
        // clears a cancel set by listeners that ran earlier.
        e.setCancelled(checkIn(uuid));
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerCommand(PlayerCommandPreprocessEvent e) {
        UUID uuid = e.getPlayer().getUniqueId();
        // substring(1) drops the leading slash, so "/login secret" checks "login" against the
        // whitelist, ignoring case. This handler checks only isAuthorized, not registration.
        if (Api.equalsWhiteWord(e.getMessage().substring(1)) == false)
            if (!Main.playersObj.get(uuid).isAuthorized()) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerMove(PlayerMoveEvent e) {
        UUID uuid = e.getPlayer().getUniqueId();
        e.setCancelled(checkIn(uuid));
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerBlockBreak(BlockBreakEvent e) {
        UUID uuid = e.getPlayer().getUniqueId();
        e.setCancelled(checkIn(uuid));
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerPlaceBlock(BlockPlaceEvent e) {
        UUID uuid = e.getPlayer().getUniqueId();
        e.setCancelled(checkIn(uuid));
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onHitPlayer(EntityDamageEvent e) {
        // Only damage to players is gated, and other entities are left untouched.
        if (e.getEntity() instanceof Player) {
            UUID uuid = ((Player) e.getEntity()).getPlayer().getUniqueId();
            e.setCancelled(checkIn(uuid));
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void inventoryOpen(InventoryOpenEvent e) {
        UUID uuid = e.getPlayer().getUniqueId();
        e.setCancelled(checkIn(uuid));
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void clickInventory(InventoryClickEvent e) {
        // The clicker is a HumanEntity, not necessarily taken from a player event, but it is
        // looked up by UUID all the same.
        UUID uuid = e.getWhoClicked().getUniqueId();
        e.setCancelled(checkIn(uuid));
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void dropItem(PlayerDropItemEvent e) {
        UUID uuid = e.getPlayer().getUniqueId();
        e.setCancelled(checkIn(uuid));
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void pickupItem(PlayerPickupItemEvent e) {
        UUID uuid = e.getPlayer().getUniqueId();
        e.setCancelled(checkIn(uuid));
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void emptyBucket(PlayerBucketEmptyEvent e) {
        UUID uuid = e.getPlayer().getUniqueId();
        e.setCancelled(checkIn(uuid));
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void fillBucket(PlayerBucketFillEvent e) {
        UUID uuid = e.getPlayer().getUniqueId();
        e.setCancelled(checkIn(uuid));
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void useItem(PlayerInteractEvent e) {
        UUID uuid = e.getPlayer().getUniqueId();
        e.setCancelled(checkIn(uuid));
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void heldItem(PlayerItemHeldEvent e) {
        UUID uuid = e.getPlayer().getUniqueId();
        e.setCancelled(checkIn(uuid));
    }

    private static String addressOf(Player player) {
        InetSocketAddress socket = player.getAddress();
        return socket == null || socket.getAddress() == null ? null : socket.getAddress().getHostAddress();
    }

    // True while the player is not yet registered or not logged in
    static boolean checkIn(UUID uuid) {
        // Registered and authorized gives false, so the event is allowed. Registered but not
        // authorized gives true, and unregistered gives true whatever the authorized flag.
        return !(Main.playersObj.get(uuid).isRegistration() && Main.playersObj.get(uuid).isAuthorized());
    }
}
