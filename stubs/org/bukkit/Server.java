// Stand-in for the Bukkit server API, not the Minecraft server: the server's state, its tick scheduler and its console.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.yaml.snakeyaml.Yaml;

public class Server {

    private final File folder;
    private final Properties properties = new Properties();
    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final List<Timer> timers = new ArrayList<>();
    private final List<String> printed = new ArrayList<>();
    private long currentTick;

    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            print("[console] " + message);
        }

        @Override
        public boolean hasPermission(String permission) {
            // Every node is granted to the console here. In Bukkit the console is an operator, so
            // a node whose registered default is false is still refused.
            return true;
        }

        @Override
        public String getName() {
            return "console";
        }
    };

    private static final class Timer {
        final BukkitRunnable task;
        final long period;
        long due;

        Timer(BukkitRunnable task, long period, long due) {
            this.task = task;
            this.period = period;
            this.due = due;
        }
    }

    /**
     * Reads server.properties from the folder when it is there, and loads the world "world".
     */
    public Server(File folder) throws IOException {
        this.folder = folder;
        File file = new File(folder, "server.properties");
        if (file.exists()) {
            try (Reader reader = Files.newBufferedReader(file.toPath())) {
                properties.load(reader);
            }
        }
        getWorld("world");
        Bukkit.setServer(this);
    }

    public String getName() {
        return "Stand-in";
    }

    public String getVersion() {
        return "stand-in of the Bukkit API";
    }

    public String getMotd() {
        return properties.getProperty("motd", "A Minecraft Server");
    }

    public String getIp() {
        return properties.getProperty("server-ip", "");
    }

    public int getPort() {
        return Integer.parseInt(properties.getProperty("server-port", "25565"));
    }

    public int getMaxPlayers() {
        return Integer.parseInt(properties.getProperty("max-players", "20"));
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name);
    }

    public Collection<Player> getOnlinePlayers() {
        return players.values();
    }

    public List<World> getWorlds() {
        return new ArrayList<>(worlds.values());
    }

    /**
     * A world is loaded when it is first named.
     */
    public World getWorld(String name) {
        // Naming an unknown world creates and loads it here, so join and weather lines may use any
        // name; Bukkit's getWorld gives null for a world that is not loaded.
        return worlds.computeIfAbsent(name, World::new);
    }

    public void broadcastMessage(String message) {
        players.values().forEach(player -> player.sendMessage(message));
        console.sendMessage(message);
    }

    /**
     * Prints a line of the console and keeps it, so that what was printed can be read back.
     */
    public void print(String line) {
        printed.add(line);
        System.out.println(line);
    }

    public List<String> getPrinted() {
        return printed;
    }

    public void schedule(BukkitRunnable task, long delay, long period) {
        timers.add(new Timer(task, period, currentTick + Math.max(1, delay)));
    }

    /**
     * Runs that many ticks: each adds one to every world's time and runs the timers that are due.
     */
    public void run(long ticks) {
        for (long i = 0; i < ticks; i++) {
            currentTick++;
            worlds.values().forEach(world -> world.fullTime++);
            for (Timer timer : new ArrayList<>(timers)) {
                if (!timer.task.isCancelled() && timer.due == currentTick) {
                    timer.task.run();
                    timer.due += Math.max(1, timer.period);
                }
            }
            timers.removeIf(timer -> timer.task.isCancelled());
        }
    }

    /**
     * Reads plugin.yml from the classpath, creates its main class with the data folder
     * plugins/<name>/ and enables it.
     */
    public void loadPlugin() throws Exception {
        Map<String, Object> description;
        try (InputStream in = Server.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = description.get("name").toString();
        if (description.get("commands") instanceof Map<?, ?> declared) {
            declared.keySet().forEach(command -> commands.put(command.toString(), new PluginCommand()));
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.get("main").toString()).getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(folder, "plugins/" + name));
        pluginManager.enablePlugin(plugin);
    }

    /**
     * Carries out one console line, and gives false for stop.
     */
    public boolean handle(String line) {
        // These console lines are a language of this class only; Bukkit's Server has no handle
        // method.
        String[] words = line.trim().split("\\s+");
        try {
            switch (words[0]) {
                case "join" -> {
                    World world = getWorld(words[2]);
                    Player player = new Player(words[1], world, new HashSet<>(Arrays.asList(words).subList(3, words.length)));
                    players.put(player.getName(), player);
                    world.getPlayers().add(player);
                    pluginManager.callEvent(new PlayerJoinEvent(player));
                }
                case "wait" -> run(Long.parseLong(words[1]) * 20L);
                case "weather" -> {
                    World world = getWorld(words[1]);
                    world.setStorm(!words[2].equals("clear"));
                    world.setThundering(words[2].equals("thunder"));
                }
                case "cmd", "tab" -> {
                    CommandSender sender = words[1].equals("console") ? console : players.get(words[1]);
                    PluginCommand command = commands.get(words[2]);
                    String[] args = Arrays.copyOfRange(words, 3, words.length);
                    if (sender == null || command == null) {
                        print("No such sender or command: " + line);
                    } else if (words[0].equals("cmd")) {
                        // The boolean from onCommand is dropped here; Bukkit sends the command's
                        // usage message to the sender when it is false.
                        command.getExecutor().onCommand(sender, command, words[2], args);
                    } else if (command.getExecutor() instanceof TabCompleter completer) {
                        List<String> completions = completer.onTabComplete(sender, command, words[2], args.length == 0 ? new String[] {""} : args);
                        print("[tab] " + String.join(" ", completions));
                    }
                }
                case "stop" -> {
                    return false;
                }
                case "" -> {
                }
                default -> print("Unknown line: " + line);
            }
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
            print("Bad line: " + line);
        }
        return true;
    }

    public void stop() {
        pluginManager.disablePlugins();
    }

    /**
     * The console start: the server in the working folder, with the plug-in of plugin.yml, reading
     * lines from standard input until stop or the end of input.
     */
    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."));
        server.loadPlugin();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && server.handle(line)) {
            // Each line is carried out by handle.
        }
        server.stop();
    }
}
