// Stand-in server, written for this project: loads one plug-in from its jar or classes folder and
// runs console lines (see README.md) on one tick thread with a clock of 20 ticks a second.
package standin;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer implements Server, PluginManager, BukkitScheduler, ScoreboardManager {
    private final Consumer<String> out;
    private final Map<String, PluginCommand> commands = new HashMap<>();
    // Everyone who has ever joined, by lower-case name; a player who left stays as an offline player.
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final List<Handler> handlers = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    private final Board mainBoard = new Board();
    private final CommandSender console = new StandInSender("console", true);
    private long currentTick;
    private Plugin plugin;

    private record Handler(Listener listener, Method method) {
    }

    private record Task(long due, Runnable runnable) implements BukkitTask {
    }

    /** Each line the server prints goes to out, with colour codes taken away. */
    public StandInServer(Consumer<String> out) {
        this.out = line -> out.accept(line.replaceAll("§.", ""));
    }

    public static void main(String[] args) throws Exception {
        PrintStream stdout = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        StandInServer server = new StandInServer(stdout::println);
        ScheduledExecutorService tickThread = Executors.newSingleThreadScheduledExecutor();
        tickThread.submit(() -> {
            server.load(Path.of(args[0]));
            return null;
        }).get();
        tickThread.scheduleAtFixedRate(() -> server.tick(1), 50, 50, TimeUnit.MILLISECONDS);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            String read = line;
            tickThread.submit(() -> server.run(read)).get();
        }
        tickThread.submit(() -> server.run("stop")).get();
        tickThread.shutdownNow();
    }

    /** Reads plugin.yml from a plug-in jar or classes folder, binds its commands, creates its main class and enables it. */
    public void load(Path pluginPath) throws Exception {
        Bukkit.setServer(this);
        URLClassLoader loader = new URLClassLoader(new URL[] {pluginPath.toUri().toURL()}, getClass().getClassLoader());
        Map<String, Object> description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        @SuppressWarnings("unchecked")
        Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) description.get("commands");
        declared.forEach((name, properties) -> {
            PluginCommand command = new PluginCommand(name);
            commands.put(name.toLowerCase(), command);
            Object aliases = properties == null ? List.of() : properties.getOrDefault("aliases", List.of());
            for (Object alias : aliases instanceof List<?> list ? list : List.of(aliases)) {
                commands.put(alias.toString().toLowerCase(), command);
            }
        });
        plugin = (Plugin) Class.forName((String) description.get("main"), true, loader).getDeclaredConstructor().newInstance();
        plugin.onEnable();
    }

    /** Runs one console line; a line that fails gets one line saying so. */
    public void run(String line) {
        if (line.isBlank()) return;
        String[] words = line.trim().split("\\s+");
        try {
            switch (words[0]) {
                case "join" -> join(words[1]);
                case "quit" -> {
                    StandInPlayer player = online(words[1]);
                    fire(new PlayerQuitEvent(player));
                    player.online = false;
                }
                case "op" -> online(words[1]).op = true;
                case "tp" -> online(words[1]).teleport(new Location(Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4])));
                case "kill" -> {
                    StandInPlayer victim = online(words[1]);
                    victim.killer = words.length > 2 ? online(words[2]) : null;
                    fire(new PlayerDeathEvent(victim));
                }
                case "sneak" -> {
                    PlayerToggleSneakEvent event = new PlayerToggleSneakEvent(online(words[1]), true);
                    fire(event);
                    out.accept("[" + words[1] + " sneak " + (event.isCancelled() ? "cancelled]" : "allowed]"));
                }
                case "helmet" -> {
                    Material material = Material.valueOf(words[2].toUpperCase());
                    InventoryClickEvent event = new InventoryClickEvent(online(words[1]), InventoryType.SlotType.ARMOR, 39, new ItemStack(material));
                    fire(event);
                    out.accept("[" + words[1] + " helmet " + material + (event.isCancelled() ? " cancelled]" : " allowed]"));
                }
                case "sidebar" -> sidebar(words[1]);
                // Only calls onDisable, so listeners stay registered and pending tasks still run;
                // Bukkit unregisters a disabled plug-in's listeners and cancels its tasks.
                case "stop" -> plugin.onDisable();
                default -> {
                    if (words[0].startsWith("/")) dispatch(console, words);
                    else if (words.length > 1 && words[1].startsWith("/")) dispatch(online(words[0]), Arrays.copyOfRange(words, 1, words.length));
                    else throw new IllegalArgumentException("unknown action");
                }
            }
        } catch (RuntimeException e) {
            out.accept("[server] can't run \"" + line.trim() + "\": " + e);
        }
    }

    /** Advances the clock, running each task whose tick has come. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            currentTick++;
            List<Task> due = tasks.stream().filter(task -> task.due() <= currentTick).toList();
            tasks.removeAll(due);
            for (Task task : due) {
                try {
                    task.runnable().run();
                } catch (RuntimeException e) {
                    out.accept("[server] task failed: " + e);
                }
            }
        }
    }

    private void join(String name) {
        StandInPlayer player = players.computeIfAbsent(name.toLowerCase(), key -> new StandInPlayer(name));
        if (player.online) throw new IllegalArgumentException(name + " is online already");
        player.online = true;
        fire(new PlayerJoinEvent(player));
    }

    private StandInPlayer online(String name) {
        StandInPlayer player = (StandInPlayer) getPlayer(name);
        if (player == null) throw new IllegalArgumentException("no player " + name + " online");
        return player;
    }

    private void dispatch(CommandSender sender, String[] words) {
        String label = words[0].substring(1);
        PluginCommand command = commands.get(label.toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command /" + label);
            return;
        }
        // Calls the executor directly: unlike Bukkit's PluginCommand, no command permission is
        // checked, and a false return prints no usage message from plugin.yml.
        command.getExecutor().onCommand(sender, command, label, Arrays.copyOfRange(words, 1, words.length));
    }

    private void fire(Object event) {
        // Handlers run in registration order, and a throwing handler stops the rest, its failure
        // reaching run as one error line; Bukkit sorts handlers by priority, skips cancelled
        // events for handlers marked ignoreCancelled, and logs a handler's exception before going
        // on.
        for (Handler handler : handlers) {
            if (!handler.method().getParameterTypes()[0].isInstance(event)) continue;
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException e) {
                throw new IllegalStateException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private void sidebar(String name) {
        StandInPlayer player = players.get(name.toLowerCase());
        if (player == null) throw new IllegalArgumentException("no player " + name);
        String tag = "[" + player.getName() + " sidebar] ";
        BoardObjective shown = player.board.sidebar;
        if (player.board == mainBoard || shown == null) {
            out.accept(tag + (player.board == mainBoard ? "main scoreboard" : "no sidebar"));
            return;
        }
        out.accept(tag + shown.displayName);
        shown.scores.entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                .forEach(entry -> out.accept(tag + entry.getKey()));
    }

    private static String number(double value) {
        return value == Math.rint(value) ? Long.toString((long) value) : Double.toString(value);
    }

    @Override
    public int broadcastMessage(String message) {
        // Prints the message once rather than sending it to each player; Bukkit delivers it to
        // online players holding the broadcast permission and to the console, and returns how many
        // received it.
        out.accept("[broadcast] " + message);
        return getOnlinePlayers().size();
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return players.values().stream().filter(player -> player.online).toList();
    }

    @Override
    public Player getPlayer(String name) {
        StandInPlayer player = players.get(name.toLowerCase());
        return player != null && player.online ? player : null;
    }

    @Override
    public Player getPlayer(UUID id) {
        StandInPlayer player = (StandInPlayer) getOfflinePlayer(id);
        return player != null && player.online ? player : null;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        // Gives null for a UUID that never joined, while Bukkit always returns an OfflinePlayer
        // object.
        return players.values().stream().filter(player -> player.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public ScoreboardManager getScoreboardManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    @Override
    public void registerEvents(Listener listener, Plugin owner) {
        // Takes only public methods, inherited ones included, with any single parameter type;
        // Bukkit also picks up the listener class's private handlers and requires an Event
        // parameter.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                handlers.add(new Handler(listener, method));
            }
        }
    }

    @Override
    public BukkitTask runTaskLater(Plugin owner, Runnable task, long delay) {
        Task scheduled = new Task(currentTick + Math.max(1, delay), task);
        tasks.add(scheduled);
        return scheduled;
    }

    @Override
    public Scoreboard getMainScoreboard() {
        return mainBoard;
    }

    @Override
    public Scoreboard getNewScoreboard() {
        return new Board();
    }

    private class StandInSender implements CommandSender {
        private final String name;
        boolean op;

        StandInSender(String name, boolean op) {
            this.name = name;
            this.op = op;
        }

        @Override
        public void sendMessage(String message) {
            out.accept("[" + name + "] " + message);
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean isOp() {
            return op;
        }

        @Override
        public boolean hasPermission(String permission) {
            // Ignores the permission name and answers with operator status alone; Bukkit also
            // grants permissions given by plug-ins or declared with a default of true.
            return op;
        }
    }

    private final class StandInPlayer extends StandInSender implements Player {
        private final UUID id;
        boolean online;
        Location location = new Location(0, 0, 0);
        Board board = mainBoard;
        Player killer;

        StandInPlayer(String name) {
            super(name, false);
            id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public UUID getUniqueId() {
            return id;
        }

        @Override
        public Location getLocation() {
            return location;
        }

        @Override
        public boolean teleport(Location target) {
            location = target;
            // Prints every teleport, which a real server does not, so tests can see where players
            // were sent; number turns 64.0 into "64".
            out.accept("[" + getName() + " -> " + number(target.getX()) + " " + number(target.getY()) + " " + number(target.getZ()) + "]");
            return true;
        }

        @Override
        public void setScoreboard(Scoreboard scoreboard) {
            board = (Board) scoreboard;
        }

        @Override
        public Player getKiller() {
            return killer;
        }
    }

    private static final class Board implements Scoreboard {
        private final Map<String, BoardObjective> objectives = new HashMap<>();
        BoardObjective sidebar;

        @Override
        public Objective registerNewObjective(String name, Criteria criteria, String displayName) {
            if (objectives.containsKey(name)) throw new IllegalArgumentException("objective " + name + " exists already");
            BoardObjective objective = new BoardObjective(this, displayName);
            objectives.put(name, objective);
            return objective;
        }
    }

    private static final class BoardObjective implements Objective {
        private final Board board;
        final String displayName;
        final Map<String, Integer> scores = new LinkedHashMap<>();

        BoardObjective(Board board, String displayName) {
            this.board = board;
            this.displayName = displayName;
        }

        @Override
        public void setDisplaySlot(DisplaySlot slot) {
            board.sidebar = this; // SIDEBAR is the only slot
        }

        @Override
        public Score getScore(String entry) {
            return score -> scores.put(entry, score);
        }
    }
}
