/*
 * Integration tests load the built plugin into a StandInServer and drive it through chat, console
 * commands, joins, quits and reloads. They check the replies against Api.getMsg and the log
 * output. Records from every logger reach a shared buffer through a handler on the root logger,
 * and logged searches that buffer. start removes the config and database files before the first
 * enable, so each run begins with a new Secret.key and no accounts. Settings changed in memory
 * through plugin.getConfig() are set back by joinPrompts and session.
 */
package me.solremex.authvh;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import com.sun.net.httpserver.HttpServer;
import me.solremex.authvh.api.Api;
import me.solremex.authvh.database.DBUpdate;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.SpigotUpdateApi;
import standin.StandInServer.StandInPlayer;
import standin.StandInServer;

// Enabled once: Api and Register keep the first Main they see. Each test has its own players.
class PluginTest {

    /**
     * Players who join stay in the server's players map across tests; holdsPlayersBackUntilLogin
     * reads Early, who joined in start.
     */
    private static final StandInServer server = new StandInServer();
    /**
     * Collects everything the handler writes. reload resets it, so logged sees only lines from
     * that reload.
     */
    private static final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private static final StreamHandler handler = new StreamHandler(log, new SimpleFormatter());
    /**
     * Matches the JavaPlugin data folder, plugins/<plugin name>, relative to the working
     * directory.
     */
    private static final File config = new File("plugins/AuthVH/config.yml");
    /**
     * The first instance enabled; reload disables and re-enables this same object instead of
     * loading a new one.
     */
    private static Main plugin;

    // From target/classes.
    private static JavaPlugin enableNew() throws Exception {
        // Each call loads a separate plugin instance, so the database test gets a second Main
        // beside plugin.
        JavaPlugin loaded = server.loadPlugin(new File("classes"));
        server.enablePlugin(loaded);
        // Waits for the asynchronous work the enable started, such as the update check, before the
        // test reads any state.
        server.awaitTasks();
        return loaded;
    }

    private static boolean logged(String text) {
        // StreamHandler buffers its output, so without the flush the latest records could be
        // missing.
        handler.flush();
        return log.toString().contains(text);
    }

    @BeforeAll
    static void start() throws Exception {
        // Plugin loggers pass their records up to the root logger, so one handler captures them
        // all.
        Logger.getLogger("").addHandler(handler);
        // With no config and no database file, the first enable starts from nothing left by an
        // earlier run.
        config.delete();
        new File("plugins/AuthVH/database.db").delete();
        // Early joins before the plugin is enabled, so holdsPlayersBackUntilLogin can check a
        // player who was already online at enable time.
        server.join("Early", "127.0.0.1");
        plugin = (Main) enableNew();
        // Sessions are on for the whole run. Only the in-memory config changes here, not the file.
        plugin.getConfig().set("Settings.Authorization.session.enable", true);
    }

    private static void says(StandInPlayer player, String line, String path) {
        // Cleared first, so the assertion sees only the replies to this one line.
        player.received.clear();
        player.chat(line);
        // Requires exactly one reply, equal to the formatted text at path.
        assertEquals(List.of(Api.getMsg(path)), player.received);
    }

    private static void consoleSays(String line, String path) {
        server.consoleReceived.clear();
        // Console lines carry no leading slash, unlike lines a player chats.
        server.dispatch(server.console, line);
        assertEquals(List.of(Api.getMsg(path)), server.consoleReceived);
    }

    private static StandInPlayer registered(String name) {
        StandInPlayer player = server.join(name, "127.0.0.1");
        // The reply is not checked here. In login, a player who has just registered gets
        // Errors.already-login, so registering also logs the player in.
        player.chat("/register secret1 secret1");
        return player;
    }

    // What the player is sent on joining again.
    private static List<String> rejoin(String name, String address) {
        // Quitting first makes the plugin handle a brand-new join, and the returned list holds
        // what that join produced.
        server.quit(name);
        return server.join(name, address).received;
    }

    private static void reload(String updateVersion) throws Exception {
        // Port 0 lets the system choose a free port. The plugin asks for resource 105885, and the
        // server answers with updateVersion.
        HttpServer api = SpigotUpdateApi.start(0, "105885=" + updateVersion);
        String address = System.getProperty("authvh.update-api");
        // UpdateChecker reads this property on each check, so setting it before the enable points
        // the check at the local server.
        System.setProperty("authvh.update-api", "http://127.0.0.1:" + api.getAddress().getPort());
        log.reset();
        // setEnabled runs onDisable and onEnable only when the state actually changes, so this
        // pair runs both.
        server.disablePlugin(plugin);
        server.enablePlugin(plugin);
        server.awaitTasks();
        // The server is stopped only after awaitTasks, so the update request has already been
        // answered.
        api.stop(0);
        System.setProperty("authvh.update-api", address);
    }

    @Test
    void enablesWithKeyDatabaseAndCommandsAndDisablesWithoutDatabase() throws Exception {
        List<String> commands = List.of("register", "login", "account");
        String key = YamlConfiguration.loadConfiguration(config).getString("Secret.key");
        // Secret.key must be 20 letters or digits, the alphabet that Generate.pass draws from.
        assertTrue(key.matches("[A-Za-z0-9]{20}"), key);

        // Started again with a database URL that can't be opened
        server.disablePlugin(plugin);
        // The bad URL goes into the file, not into plugin.getConfig(). Only the newly loaded
        // instance reads it, while plugin keeps the config it already loaded.
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(config);
        yaml.set("Settings.database", "jdbc:nowhere:");
        yaml.save(config);
        JavaPlugin restarted = enableNew();
        assertTrue(logged("Database not connected!"));
        // A failed connection must leave the plugin disabled with no command executor set;
        // getExecutor stays null until setExecutor is called.
        assertFalse(restarted.isEnabled());
        commands.forEach(name -> assertNull(restarted.getCommand(name).getExecutor(), name));
        // Secret.key is kept, not regenerated, when a config file already exists.
        assertEquals(key, YamlConfiguration.loadConfiguration(config).getString("Secret.key"));
        // Re-enables the first instance so that the later tests find it enabled.
        server.enablePlugin(plugin);
        server.awaitTasks();
    }

    @Test
    void register() {
        StandInPlayer player = server.join("Reg", "127.0.0.1");
        // Each line breaks one rule: abc is too short, the 17-letter password is too long, a
        // missing or different repeat fails the repeat check, and qwerty is refused as too easy.
        says(player, "/register abc abc", "Errors.password-min");
        says(player, "/register abcdefghijklmnopq abcdefghijklmnopq", "Errors.password-max");
        says(player, "/register secret1", "Errors.repeat-password");
        says(player, "/register secret1 secret2", "Errors.repeat-password");
        says(player, "/register qwerty qwerty", "Errors.easy-password");
        consoleSays("register secret1 secret1", "Errors.console-cmd");
        says(player, "/register secret1 secret1", "Registration.success-register");
        // What is stored must not contain the plain password.
        assertFalse(DBUpdate.getPassword(player.getUniqueId()).contains("secret1"));
        says(player, "/register secret2 secret2", "Errors.already-register");
    }

    @Test
    void login() {
        StandInPlayer player = server.join("Log", "127.0.0.1");
        // Log has no account yet, so a login attempt is refused.
        says(player, "/login secret1", "Errors.reg-first");
        player.chat("/register secret1 secret1");
        says(player, "/login secret1", "Errors.already-login");
        server.quit("Log");
        // Joining from another address prevents the automatic session login, so the password
        // prompts below are reached.
        player = server.join("Log", "127.0.0.2");
        says(player, "/login", "Errors.password-required");
        // A wrong password is refused before the right one logs in.
        says(player, "/login secret2", "Errors.wrong-password");
        says(player, "/login secret1", "Authorization.success-login");
    }

    @Test
    void joinPrompts() {
        // A title is recorded as "title: ", then the title and subtitle joined by " | ".
        String registration = "title: \u00a76Registration | \u00a7e/register <password> <password>";
        // For a new player, the registration title comes first and then the first-join message;
        // subList leaves out the registration reply that follows.
        assertEquals(List.of(registration, Api.getMsg("Registration.first-join")), registered("Prompt").received.subList(0, 2));
        String authorization = "title: \u00a76Authorization | \u00a7e/login <password>";
        // For a known player joining from another address, the order is reversed: the login
        // message first, then the title.
        assertEquals(List.of(Api.getMsg("Authorization.login"), authorization), rejoin("Prompt", "127.0.0.2"));
        plugin.getConfig().set("Messages.Authorization.Title.enable", false);
        // With titles off, only the message is sent; the setting is restored so later joins show
        // titles again.
        assertEquals(List.of(Api.getMsg("Authorization.login")), rejoin("Prompt", "127.0.0.2"));
        plugin.getConfig().set("Messages.Authorization.Title.enable", true);
    }

    @Test
    void holdsPlayersBackUntilLogin() {
        StandInPlayer player = server.join("Held", "127.0.0.1");
        List<String> actions = List.of("move", "break", "place", "damage", "open", "click", "drop", "pickup", "empty", "fill", "interact", "held");
        // server.chat returns true when the line was cancelled. Before registering, both plain
        // chat and other commands are blocked.
        assertTrue(server.chat(player, "hello"));
        assertTrue(server.chat(player, "/account delete Held"));
        actions.forEach(action -> assertEquals("cancelled", server.act(player, action), action));
        // Early, online since before the enable, is held back as well.
        assertEquals("cancelled", server.act(server.players.get("Early"), "move"));
        // A damage event whose entity is not a player is left alone.
        assertFalse(server.callEvent(new EntityDamageEvent(new Entity() {
        })).isCancelled());

        // The upper-case command still passes, so the command name is matched without regard to
        // case.
        assertFalse(server.chat(player, "/REGISTER secret1 secret1"));
        assertFalse(server.chat(player, "hello"));
        assertFalse(server.chat(player, "/account delete Held"));
        actions.forEach(action -> assertEquals("allowed", server.act(player, action), action));
    }

    @Test
    void session() {
        String login = Api.getMsg("Authorization.login");
        registered("Session");
        // A rejoin from the same address within the session time logs in automatically and sends
        // only the auto-login message.
        assertEquals(List.of(Api.getMsg("Authorization.auto-login")), rejoin("Session", "127.0.0.1"));
        assertEquals("allowed", server.act(server.players.get("Session"), "move"));
        assertEquals(login, rejoin("Session", "127.0.0.2").get(0));
        assertEquals(login, rejoin("Session", "127.0.0.2").get(0));

        server.players.get("Session").chat("/login secret1");
        plugin.getConfig().set("Settings.Authorization.session.enable", false);
        assertEquals(login, rejoin("Session", "127.0.0.2").get(0));
        plugin.getConfig().set("Settings.Authorization.session.enable", true);

        server.players.get("Session").chat("/login secret1");
        // With a session time of 0, the session just made no longer counts on the next join.
        plugin.getConfig().set("Settings.Authorization.session.time", 0);
        assertEquals(login, rejoin("Session", "127.0.0.2").get(0));
        plugin.getConfig().set("Settings.Authorization.session.time", 300);
    }

    @Test
    void accountDelete() {
        StandInPlayer player = registered("Deleted");
        // Players lack the permission for account delete, while the console has it.
        says(player, "/account delete Deleted", "Errors.not-permission");
        consoleSays("account delete Deleted", "Account.delete");
        // After the delete, the still-online player can register again at once.
        says(player, "/register secret1 secret1", "Registration.success-register");
        server.quit("Deleted");
        consoleSays("account", "Errors.unknown-args");
        consoleSays("account delete", "Errors.player-required");
        // The delete works while Deleted is offline, since getOfflinePlayer finds the UUID from
        // the name alone.
        consoleSays("account delete Deleted", "Account.delete");
        assertFalse(DBUpdate.exists(player.getUniqueId()));
        // Index 1, because the registration title comes first at index 0.
        assertEquals(Api.getMsg("Registration.first-join"), server.join("Deleted", "127.0.0.1").received.get(1));
        // An unknown name gets the same reply as a real delete.
        consoleSays("account delete Nobody", "Account.delete");
    }

    @Test
    void messages() {
        String prefix = "\u00a78[\u00a7bAuthVH\u00a78] \u00a7r";
        plugin.getConfig().set("Messages.Test", "&aone%ntwo");
        // Each message gets the fixed prefix, & codes become § colour codes, and %n becomes a
        // newline.
        assertEquals(prefix + "\u00a7aone\ntwo", Api.getMsg("Test"));
        // A missing path gives an error text naming the path, not an exception.
        assertEquals(prefix + "\u00a7cError: null text \nPath: Missing", Api.getMsg("Missing"));
    }

    @Test
    void reloadDisconnectsAndConnectsAgain() throws Exception {
        // The account is made and the player leaves, so the join after the reload is a fresh one
        // from another address.
        registered("Reload");
        server.quit("Reload");
        reload("1.0");
        // A reload closes the database and then opens it again.
        assertTrue(logged("Database disconnected!") && logged("Database is connected!"));
        // The remote 1.0 equals the running version, so no update notice is logged.
        assertFalse(logged("Update is available"));
        // The account survives the reload, and its password still works.
        says(server.join("Reload", "127.0.0.2"), "/login secret1", "Authorization.success-login");
    }

    @Test
    void updateAvailable() throws Exception {
        reload("9.9");
        // The notice names both the running and the remote version.
        assertTrue(logged("Old 1.0") && logged("New 9.9") && logged("Time to load plugin"));
    }
}
