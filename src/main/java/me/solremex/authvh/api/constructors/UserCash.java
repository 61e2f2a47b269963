/*
 * Cached login state for one player: registration and authorization flags, the join address, and
 * the millisecond time a session was last stored. isSession compares the seconds since that time
 * with Settings.Authorization.session.time, so with a limit of 300, rejoining 90 seconds after the
 * stamp counts as a session.
 */
package me.solremex.authvh.api.constructors;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import me.solremex.authvh.Main;

public class UserCash {

    private UUID uuid;
    private boolean registration = false;
    private boolean authorized = false;
    /**
     * Stays 0 until setUserSession is called on quit.
     */
    private long userSession = 0;
    private String address;

    public UserCash(){}
    public UserCash(UUID uuid){
        this.uuid = uuid;
    }

    public UserCash(UUID uuid, boolean registration){
        this.uuid = uuid;
        this.registration = registration;
    }

    public boolean isAuthorized() {
        return authorized;
    }

    public boolean isRegistration(){
        return registration;
    }

    public boolean isSession(){
        return getUserSession() < Main.getInstance().getConfig().getInt("Settings.Authorization.session.time");
    }

    public void setAuthorized(boolean authorized) {
        this.authorized = authorized;
    }

    public void setRegistration(boolean registration) {
        this.registration = registration;
    }

    public void setUserSession(){
        this.userSession = System.currentTimeMillis();
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    // Seconds elapsed since the session was stored
    public int getUserSession(){
        // Whole seconds, truncated, then narrowed to int: 90500 ms gives 90.
        return (int) TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - userSession);
    }
}
