// Bukkit server stand-in (see README): loads plugins, runs their tasks, fires events and runs
// commands. Its main is the console: it loads plugins/*.jar, then reads standard input.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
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
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class StandInServer implements Server, PluginManager, BukkitScheduler {

    private record Handler(Plugin plugin, Listener listener, Method method, EventPriority priority) {
    }

    public final Map<String, StandInPlayer> players = new ConcurrentHashMap<>();
    public final Set<String> operators = ConcurrentHashMap.newKeySet();
    public final List<String> consoleReceived = new CopyOnWriteArrayList<>();
    public final CommandSender console = new CommandSender() {
        @Override
        public boolean hasPermission(String name) {
            return true;
        }

        @Override
        public void sendMessage(String message) {
            consoleReceived.add(message);
            System.out.println(message);
        }
    };
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final Queue<Runnable> serverTasks = new ConcurrentLinkedQueue<>();
    private int asyncTasks;

    public StandInServer() {
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        System.setErr(System.out);
        System.setProperty("java.util.logging.SimpleFormatter.format", "%4$s: [%3$s] %5$s%6$s%n");
        StandInServer server = new StandInServer();
        for (File jar : new File("plugins").listFiles((folder, name) -> name.endsWith(".jar"))) {
            server.loadPlugin(jar);
        }
        server.plugins.forEach(server::enablePlugin);
        server.awaitTasks();
        System.out.println("Done");
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = input.readLine()) != null && !line.equals("stop"); server.awaitTasks()) {
            try {
                server.run(line);
            } catch (RuntimeException exception) {
                System.out.println("Error: " + exception);
            }
        }
        server.plugins.forEach(server::disablePlugin);
        System.exit(0);
    }

    private void run(String line) {
        String[] words = line.split(" ", 3);
        switch (line.startsWith("/") ? "/" : words[0]) {
            case "/" -> dispatch(console, line.substring(1));
            case "join" -> join(words[1], words.length > 2 ? words[2] : "127.0.0.1");
            case "quit" -> quit(words[1]);
            case "op" -> operators.add(words[1]);
            case "chat" -> {
                if (chat(online(words[1]), words[2])) {
                    System.out.println("[" + words[1] + "] cancelled");
                }
            }
            case "act" -> System.out.println("[" + words[1] + "] " + words[2] + ": " + act(online(words[1]), words[2]));
            default -> System.out.println("Unknown line: " + line);
        }
    }

    private StandInPlayer online(String name) {
        return Objects.requireNonNull(players.get(name), name + " is not online");
    }

    // A jar or a folder with plugin.yml and the plugin's classes.
    public JavaPlugin loadPlugin(File file) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, getClass().getClassLoader());
        PluginDescriptionFile description;
        try (InputStream stream = loader.findResource("plugin.yml").openStream()) {
            description = new PluginDescriptionFile(stream);
        }
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getConstructor().newInstance();
        plugin.init(description);
        plugins.add(plugin);
        return plugin;
    }

    public void enablePlugin(JavaPlugin plugin) {
        plugin.setEnabled(true);
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        ((JavaPlugin) plugin).setEnabled(false);
        // Bukkit's disablePlugin also cancels the plugin's scheduled tasks; here the plugin's
        // queued runTask work and its running async threads carry on.
        handlers.removeIf(handler -> handler.plugin == plugin);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned here, so a private or protected @EventHandler method is
        // never registered, unlike Bukkit, which also scans the listener class's declared methods;
        // nor is there a check that the method takes exactly one Event parameter.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation != null) {
                handlers.add(new Handler(plugin, listener, method, annotation.priority()));
            }
        }
        handlers.sort(Comparator.comparing(Handler::priority));
    }

    // Runs the handlers that take this event, LOWEST priority first.
    public Event callEvent(Event event) {
        for (Handler handler : handlers) {
            // Handlers run even after the event is cancelled: the annotation's ignoreCancelled is
            // never read, whereas Bukkit skips such handlers for a cancelled event.
            if (handler.method.getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.method.invoke(handler.listener, event);
                } catch (ReflectiveOperationException exception) {
                    exception.printStackTrace();
                }
            }
        }
        return event;
    }

    private Event callEvent(Event event, StandInPlayer player) {
        event.setPlayer(player);
        return callEvent(event);
    }

    public StandInPlayer join(String name, String address) {
        StandInPlayer player = new StandInPlayer(name, new InetSocketAddress(address, 25565));
        players.put(name, player);
        callEvent(new PlayerJoinEvent(player, null));
        return player;
    }

    public void quit(String name) {
        StandInPlayer player = players.remove(name);
        if (player != null) {
            callEvent(new PlayerQuitEvent(), player);
        }
    }

    // A line starting with "/" runs that command; others go to everyone. True when cancelled.
    public boolean chat(StandInPlayer player, String line) {
        boolean command = line.startsWith("/");
        Event event = callEvent(command ? new PlayerCommandPreprocessEvent(line) : new AsyncPlayerChatEvent(), player);
        if (event.isCancelled()) {
            return true;
        }
        if (command) {
            dispatch(player, line.substring(1));
        } else {
            players.values().forEach(online -> online.sendMessage("<" + player.getName() + "> " + line));
        }
        return false;
    }

    // "cancelled" or "allowed".
    public String act(StandInPlayer player, String action) {
        Event event = switch (action) {
            case "move" -> new PlayerMoveEvent();
            case "break" -> new BlockBreakEvent();
            case "place" -> new BlockPlaceEvent();
            case "damage" -> new EntityDamageEvent(player);
            case "open" -> new InventoryOpenEvent();
            case "click" -> new InventoryClickEvent();
            case "drop" -> new PlayerDropItemEvent();
            case "pickup" -> new PlayerPickupItemEvent();
            case "empty" -> new PlayerBucketEmptyEvent();
            case "fill" -> new PlayerBucketFillEvent();
            case "interact" -> new PlayerInteractEvent();
            case "held" -> new PlayerItemHeldEvent();
            default -> throw new IllegalArgumentException("unknown action: " + action);
        };
        return callEvent(event, player).isCancelled() ? "cancelled" : "allowed";
    }

    // A command line without its slash.
    public void dispatch(CommandSender sender, String line) {
        String[] words = line.split(" ");
        for (JavaPlugin plugin : plugins) {
            PluginCommand command = plugin.getCommand(words[0].toLowerCase());
            if (command != null && command.getExecutor() != null) {
                command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
                return;
            }
        }
        sender.sendMessage("Unknown command: " + words[0]);
    }

    @Override
    public synchronized BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        asyncTasks++;
        new Thread(() -> {
            try {
                task.run();
            } finally {
                synchronized (this) {
                    asyncTasks--;
                    notifyAll();
                }
            }
        }).start();
        return new BukkitTask() {
        };
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        // Bukkit runs the task on the next server tick; here it waits in the queue until
        // awaitTasks is called, which main does after each console line.
        serverTasks.add(task);
        return new BukkitTask() {
        };
    }

    // Waits for the asynchronous tasks, then runs those queued for the server's thread.
    public void awaitTasks() throws InterruptedException {
        synchronized (this) {
            while (asyncTasks > 0) {
                wait();
            }
        }
        for (Runnable task; (task = serverTasks.poll()) != null; ) {
            task.run();
        }
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public Collection<StandInPlayer> getOnlinePlayers() {
        return players.values();
    }

    // A connected player: prints and keeps what it is sent.
    public class StandInPlayer implements Player {

        public final List<String> received = new CopyOnWriteArrayList<>();
        private final String name;
        private final InetSocketAddress address;

        StandInPlayer(String name, InetSocketAddress address) {
            this.name = name;
            this.address = address;
        }

        @Override
        public UUID getUniqueId() {
            return Bukkit.getOfflinePlayer(name).getUniqueId();
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public InetSocketAddress getAddress() {
            return address;
        }

        @Override
        public Player getPlayer() {
            return this;
        }

        @Override
        public void sendMessage(String message) {
            received.add(message);
            System.out.println("[" + name + "] " + message);
        }

        @Override
        public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
            sendMessage("title: " + title + " | " + subtitle);
        }

        // The console and operators have every permission; others what plugin.yml gives by default.
        @Override
        public boolean hasPermission(String permission) {
            for (JavaPlugin plugin : plugins) {
                Map<String, Object> declared = plugin.getDescription().getSection("permissions").get(permission);
                // Only a default of true is read. Operators pass every check, even for permissions
                // declared with default false or "not op", which Bukkit denies them. Non-operators
                // are refused a "not op" permission, which Bukkit grants them.
                if (declared != null && "true".equals(String.valueOf(declared.get("default")))) {
                    return true;
                }
            }
            return operators.contains(name);
        }

        @Override
        public void chat(String line) {
            StandInServer.this.chat(this, line);
        }
    }
}
