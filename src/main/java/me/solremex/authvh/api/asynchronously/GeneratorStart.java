/*
 * Makes sure the config holds a secret key: an empty Secret.key is filled with Generate.pass(20)
 * and a warning is logged, then the config is saved in either case.
 */
package me.solremex.authvh.api.asynchronously;

import me.solremex.authvh.Main;
import me.solremex.authvh.api.Generate;

public class GeneratorStart implements Runnable {
    @Override
    public void run() {
        if (Main.getInstance().getConfig().getString("Secret.key").length() <= 0) {
            Main.getInstance().getConfig().set("Secret.key", Generate.pass(20));
            Main.getInstance().getLogger().warning("Key not found! Generated...");
        }
        Main.getInstance().saveConfig();
    }
}
