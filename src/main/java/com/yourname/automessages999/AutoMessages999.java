/*
 * Runs timed chat announcements and join greetings for a Bukkit server, driven by config.yml. On
 * enable and on /automessages reload, the flags are read and the interval list is checked.
 * scheduleAllMessages then groups interval entries by their period in seconds and starts one
 * repeating task per group, and each task cycles through its own messages. Join greetings are
 * rebuilt from the config on every join, filtered by world and capped in count. Every outgoing
 * text goes through replacePlaceholders, then colorize, then section-sign serialization. The
 * enabled flag is shared: the toggle command flips and saves it, and each task checks it on every
 * run and cancels itself when it is off.
 */
package com.yourname.automessages999;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * One object serves as the plugin, the join listener and the executor and tab completer for the
 * automessages command, so onEnable registers this instance in each role.
 */
public class AutoMessages999 extends JavaPlugin implements Listener, TabExecutor {

    // --- Config Flags ---
    private boolean enabled;
    /**
     * Shuffles each interval group once when tasks are scheduled, and shuffles the applicable join
     * messages again on every join.
     */
    private boolean randomOrder;
    /**
     * Turns on the throttled info lines written by the repeating tasks and the join handler's
     * no-match note.
     */
    private boolean debugLogging;
    /**
     * When true, each task waits one full interval before its first message; when false, the first
     * message goes out as soon as the task is scheduled.
     */
    private boolean delayFirstMessage;
    /**
     * Chooses MiniMessage tags when true and ampersand colour codes when false, in colorize.
     */
    private boolean useMiniMessage;

    // --- Data structures ---
    private final Map<Integer, List<TimedMessage>> scheduledMessages = new HashMap<>();
    /**
     * Holds every task started by scheduleAllMessages so cancelAllTasks can stop them. Each task
     * keeps its own reference to its list from scheduledMessages, which is keyed by interval in
     * seconds.
     */
    private final List<BukkitRunnable> runningTasks = new ArrayList<>();
    /**
     * Shared by all tasks, so debug lines from every interval group together appear at most once
     * per DEBUG_LOG_INTERVAL_MS, here ten seconds.
     */
    private long lastDebugLogTime = 0L;
    private static final long DEBUG_LOG_INTERVAL_MS = 10_000L;

    // Track server start time
    private final long serverStartTime = System.currentTimeMillis();

    @Override
    public void onEnable() {
        saveDefaultConfig();
        // Flags must be loaded before scheduling, because scheduleAllMessages reads enabled,
        // randomOrder and delayFirstMessage.
        reloadPluginConfig();

        // Register event listener and command executor
        getServer().getPluginManager().registerEvents(this, this);
        // getCommand returns null unless the command is declared in the plugin description, so
        // this line needs that declaration. Because this class is a TabExecutor, Bukkit also uses
        // it for completion when no separate completer is set.
        getCommand("automessages").setExecutor(this);

        scheduleAllMessages();

        getLogger().info("AutoMessages999 has been enabled!");
    }

    @Override
    public void onDisable() {
        // Stops every repeating task so none keeps running after the plugin is unloaded.
        cancelAllTasks();
        getLogger().info("AutoMessages999 has been disabled!");
    }

    // -----------------------------
    // Config Reload & Validation
    // -----------------------------

    private void reloadPluginConfig() {
        // Rereads config.yml from disk. Every later getConfig call, including those made at each
        // join and in each reschedule, sees the new values.
        reloadConfig();

        enabled = getConfig().getBoolean("messages.enabled", true);
        randomOrder = getConfig().getBoolean("settings.random-order", false);
        debugLogging = getConfig().getBoolean("settings.debug-logging", false);
        delayFirstMessage = getConfig().getBoolean("settings.delay-first-message", false);
        // Defaults to true, so a config without this key is parsed as MiniMessage.
        useMiniMessage = getConfig().getBoolean("settings.use-minimessage", true);

        // Basic config validation
        validateConfig();
    }

    /**
     * Only writes warnings and changes nothing; the defaults it mentions are applied later in
     * scheduleAllMessages. Entry numbers in the warnings are 1-based positions in the list.
     */
    private void validateConfig() {
        List<?> intervalMessagesRaw = getConfig().getList("messages.interval");
        if (intervalMessagesRaw == null || intervalMessagesRaw.isEmpty()) {
            getLogger().warning("No interval messages configured in config.yml!");
            // Returning here means the join-list warning below is only reached when interval
            // messages exist.
            return;
        } else {
            for (int i = 0; i < intervalMessagesRaw.size(); i++) {
                Object entry = intervalMessagesRaw.get(i);
                if (!(entry instanceof Map<?, ?> mapEntry)) {
                    getLogger().warning("Interval message entry #" + (i + 1) + " is not a valid map. Skipping.");
                    continue;
                }
                // A message that is not a string is only warned about here. scheduleAllMessages
                // then fails on its String cast and skips that entry.
                if (!mapEntry.containsKey("message") || !(mapEntry.get("message") instanceof String)) {
                    getLogger().warning("Interval message entry #" + (i + 1) + " missing valid 'message' field.");
                }
                if (!mapEntry.containsKey("interval")) {
                    getLogger().warning("Interval message entry #" + (i + 1) + " missing 'interval' field. Defaulting to 20.");
                } else {
                    try {
                        // The value is parsed through String.valueOf, so both 30 and "30" pass, while
                        // 1.5, "abc" or a blank value are reported as invalid.
                        int interval = Integer.parseInt(String.valueOf(mapEntry.get("interval")));
                        if (interval <= 0) {
                            getLogger().warning("Interval message entry #" + (i + 1) + " has non-positive interval: " + interval);
                        }
                    } catch (NumberFormatException e) {
                        getLogger().warning("Interval message entry #" + (i + 1) + " has invalid interval: " + mapEntry.get("interval"));
                    }
                }
            }
        }

        // getStringList gives an empty list rather than null when the path is missing, so isEmpty
        // is enough here.
        List<String> joinMessages = getConfig().getStringList("messages.join");
        if (joinMessages.isEmpty()) {
            getLogger().warning("No join messages configured in config.yml!");
        }
    }

    // -----------------------------
    // Task Management
    // -----------------------------

    private void cancelAllTasks() {
        // Each cancel is wrapped on its own, so one failing task does not stop the rest from being
        // cancelled.
        for (BukkitRunnable task : runningTasks) {
            try {
                task.cancel();
            } catch (Exception e) {
                getLogger().log(Level.WARNING, "Error cancelling task: " + e.getMessage(), e);
            }
        }
        runningTasks.clear();
        // Clearing the map lets the next schedule start from empty groups, so a reload cannot add
        // entries to the old lists.
        scheduledMessages.clear();
    }

    // -----------------------------
    // Event Handling
    // -----------------------------

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Nothing is sent while the plugin is toggled off.
        if (!enabled) return;

        Player player = event.getPlayer();
        // The list is rebuilt from the cached config on every join, so a reload takes effect for
        // the next join without rescheduling.
        List<JoinMessage> joinMessages = loadJoinMessages();
        if (joinMessages.isEmpty()) {
            getLogger().warning("Join messages list is empty, no join message sent.");
            return;
        }

        // Filter by world
        List<JoinMessage> applicableMessages = joinMessages.stream()
                .filter(jm -> jm.worlds.isEmpty() || jm.worlds.contains(player.getWorld().getName()))
                .collect(Collectors.toList());

        if (applicableMessages.isEmpty()) {
            if (debugLogging) {
                getLogger().info("No join messages applicable for world " + player.getWorld().getName());
            }
            return;
        }

        int maxMessages = getConfig().getInt("messages.join-max-messages", 1);
        // Values below one are raised to one, so 0 or -3 still sends a single greeting.
        maxMessages = Math.max(1, maxMessages);

        List<JoinMessage> selectedMessages;
        // With random order off, the order comes from loadJoinMessages: per-world entries first,
        // then global ones. For example, with one nether greeting, two global ones and a maximum
        // of 2, a player in the nether gets the nether greeting and the first global one.
        if (randomOrder) {
            // Only the freshly built list is shuffled, so the stored config order is unchanged.
            Collections.shuffle(applicableMessages);
            selectedMessages = applicableMessages.stream().limit(maxMessages).collect(Collectors.toList());
        } else {
            selectedMessages = applicableMessages.stream().limit(maxMessages).collect(Collectors.toList());
        }

        for (JoinMessage jm : selectedMessages) {
            // The component is serialized to a section-sign (§) code string, the colour form that
            // the String-based send method shows.
            player.sendMessage(LegacyComponentSerializer.legacySection().serialize(colorize(replacePlaceholders(jm.message, player))));
        }
    }

    /**
     * Builds the candidate greetings, tagging each per-world entry with its single world name and
     * each global entry with an empty set, which matches every world.
     */
    private List<JoinMessage> loadJoinMessages() {
        List<String> rawJoinMessages = getConfig().getStringList("messages.join");
        List<JoinMessage> joinMessages = new ArrayList<>();

        // Support "join-per-world" optional section
        ConfigurationSection joinPerWorldSection = getConfig().getConfigurationSection("messages.join-per-world");
        if (joinPerWorldSection != null) {
            // Only top-level keys are read, and each key is taken as a world name. A key whose
            // value is not a list yields no messages.
            for (String worldName : joinPerWorldSection.getKeys(false)) {
                List<String> messages = joinPerWorldSection.getStringList(worldName);
                for (String msg : messages) {
                    joinMessages.add(new JoinMessage(msg, Collections.singleton(worldName)));
                }
            }
        }

        // Add global join messages (no world filter)
        for (String msg : rawJoinMessages) {
            joinMessages.add(new JoinMessage(msg, Collections.emptySet()));
        }

        return joinMessages;
    }

    // -----------------------------
    // Scheduling Messages
    // -----------------------------

    private void scheduleAllMessages() {
        // When disabled, this returns before cancelling anything; the toggle command cancels tasks
        // separately.
        if (!enabled) return;

        // Cancelling first keeps a reload from leaving the old tasks running beside the new ones.
        cancelAllTasks();

        List<?> intervalMessagesRaw = getConfig().getList("messages.interval");
        if (intervalMessagesRaw == null || intervalMessagesRaw.isEmpty()) {
            getLogger().warning("No interval messages configured in config.yml!");
            return;
        }

        for (int i = 0; i < intervalMessagesRaw.size(); i++) {
            Object entry = intervalMessagesRaw.get(i);
            if (!(entry instanceof Map<?, ?> mapEntry)) {
                getLogger().warning("Skipping invalid interval message entry #" + (i + 1) + ": not a map");
                continue;
            }
            try {
                // A non-string value throws ClassCastException here, which the outer catch turns
                // into a skipped entry.
                String message = (String) mapEntry.get("message");
                if (message == null) {
                    getLogger().warning("Interval message #" + (i + 1) + " missing 'message' field. Skipping.");
                    continue;
                }
                int interval = 20; // default 20 seconds
                if (mapEntry.containsKey("interval")) {
                    try {
                        // A key that is present but holds a null value makes toString throw. The
                        // outer catch then skips the whole entry rather than falling back to 20.
                        interval = Integer.parseInt(mapEntry.get("interval").toString());
                        if (interval <= 0) {
                            getLogger().warning("Interval message #" + (i + 1) + " has non-positive interval: " + interval + ". Using 20.");
                            interval = 20;
                        }
                    } catch (NumberFormatException e) {
                        getLogger().warning("Interval message #" + (i + 1) + " has invalid interval: " + mapEntry.get("interval") + ". Using 20.");
                        interval = 20;
                    }
                }
                String permission = null;
                if (mapEntry.containsKey("permission")) {
                    // Any value is accepted as text, so a number such as 5 becomes the permission
                    // node "5".
                    permission = mapEntry.get("permission").toString();
                }
                Set<String> worlds = new HashSet<>();
                if (mapEntry.containsKey("worlds")) {
                    Object worldsObj = mapEntry.get("worlds");
                    // A worlds value that is not a list is ignored, leaving the set empty and the
                    // message open to every world.
                    if (worldsObj instanceof List<?>) {
                        for (Object w : (List<?>) worldsObj) {
                            if (w != null) {
                                worlds.add(w.toString());
                            }
                        }
                    }
                }

                TimedMessage timedMessage = new TimedMessage(message, permission, worlds);

                // Entries with the same interval share one list and one task. For example, two
                // entries at 30 s alternate, with delay off: A at 0 s, B at 30 s, A at 60 s.
                scheduledMessages
                        .computeIfAbsent(interval, k -> new ArrayList<>())
                        .add(timedMessage);
            } catch (Exception e) {
                // Catches cast failures and other per-entry errors, so one bad entry never stops
                // the others from being scheduled.
                getLogger().warning("Skipping invalid interval message entry #" + (i + 1) + ": " + e.getMessage());
            }
        }

        // Schedule tasks for each interval group
        scheduledMessages.forEach((intervalKey, messages) -> {
            // Groups are only created by adding an entry, so this only guards against an empty
            // list.
            if (messages.isEmpty()) return;

            // Shuffle for randomness if enabled
            if (randomOrder) Collections.shuffle(messages);

            // One task per group. The group's list has already been shuffled at this point when
            // random order is on, so every cycle uses the same shuffled order.
            BukkitRunnable task = new BukkitRunnable() {
                // Position in this group's list, kept per task between runs.
                private int currentIndex = 0;

                @Override
                public void run() {
                    // A task that finds the plugin toggled off cancels itself, so stale tasks stop
                    // even if they were not in runningTasks.
                    if (!enabled) {
                        cancel();
                        return;
                    }
                    if (messages.isEmpty()) return;

                    // Keeps the index inside the list if it ever reaches or passes the size.
                    if (currentIndex >= messages.size()) {
                        currentIndex = 0;
                    }

                    TimedMessage timedMessage = messages.get(currentIndex);

                    // Skip if players are online but none has 'automessages.use' permission
                    if (!Bukkit.getOnlinePlayers().isEmpty()) {
                        // The gate only applies when someone is online. With nobody online, the
                        // run carries on and the message is still sent and counted. When the gate
                        // skips, the index still advances, so the skipped message is not retried
                        // on the next run.
                        boolean anyPlayerHasPermission = Bukkit.getOnlinePlayers().stream().anyMatch(p -> p.hasPermission("automessages.use"));
                        if (!anyPlayerHasPermission) {
                            if (debugLogging) {
                                long now = System.currentTimeMillis();
                                if (now - lastDebugLogTime > DEBUG_LOG_INTERVAL_MS) {
                                    getLogger().info("No players with 'automessages.use' permission online, skipping message broadcast.");
                                    lastDebugLogTime = now;
                                }
                            }
                            currentIndex = (currentIndex + 1) % messages.size();
                            return;
                        }
                    }

                    // Broadcast message or send to filtered players
                    if (timedMessage.permission == null && timedMessage.worlds.isEmpty()) {
                        // With no player, the player and world placeholders fall back to fixed
                        // values such as "Player" and "world".
                        String message = replacePlaceholders(timedMessage.message, null);
                        // broadcastMessage reaches every online player, with no per-player
                        // automessages.use check. The gate above only requires that at least one
                        // such player be online.
                        Bukkit.broadcastMessage(LegacyComponentSerializer.legacySection().serialize(colorize(message)));
                        if (debugLogging) {
                            long now = System.currentTimeMillis();
                            if (now - lastDebugLogTime > DEBUG_LOG_INTERVAL_MS) {
                                getLogger().info("Broadcasted message: " + message);
                                lastDebugLogTime = now;
                            }
                        }
                    } else {
                        // Filter players to send only
                        for (Player player : Bukkit.getOnlinePlayers()) {
                            // A player receives the message only if all three checks pass: the
                            // base permission, the entry's own permission and, when worlds are
                            // listed, being in one of them.
                            if (!player.hasPermission("automessages.use")) continue;
                            if (timedMessage.permission != null && !player.hasPermission(timedMessage.permission)) continue;
                            if (!timedMessage.worlds.isEmpty() && !timedMessage.worlds.contains(player.getWorld().getName())) continue;
                            String message = replacePlaceholders(timedMessage.message, player);
                            player.sendMessage(LegacyComponentSerializer.legacySection().serialize(colorize(message)));
                        }
                        if (debugLogging) {
                            long now = System.currentTimeMillis();
                            if (now - lastDebugLogTime > DEBUG_LOG_INTERVAL_MS) {
                                getLogger().info("Sent message with permission/world filter: " + timedMessage.message);
                                lastDebugLogTime = now;
                            }
                        }
                    }

                    // Counts every run that reached a send step, including filtered runs that
                    // matched nobody; runs skipped by the gate are not counted.
                    timedMessage.incrementSentCount();

                    // Wraps to the start; for example, with three messages, index 2 is followed by
                    // 0.
                    currentIndex = (currentIndex + 1) % messages.size();
                }
            };

            // Converts seconds to ticks at 20 ticks per second, so 30 s becomes 600 ticks.
            long intervalTicks = intervalKey * 20L;
            long initialDelay = delayFirstMessage ? intervalTicks : 0L;
            // runTaskTimer runs the task on the main server thread, so the Bukkit calls inside run
            // execute there.
            task.runTaskTimer(this, initialDelay, intervalTicks);
            runningTasks.add(task);
        });
    }

    // -----------------------------
    // Placeholder Replacement
    // -----------------------------

    private String replacePlaceholders(String message, Player player) {
        // Each placeholder is replaced with a plain String.replace for every occurrence. Names
        // such as %world_time% and %time% do not overlap, because each token includes its own
        // percent signs.
        String replaced = message;

        // Basic player & server placeholders
        if (player != null) {
            replaced = replaced.replace("%playername%", player.getName());
        } else {
            // fallback if player is null
            replaced = replaced.replace("%playername%", "Player");
        }
        replaced = replaced.replace("%online%", String.valueOf(Bukkit.getOnlinePlayers().size()));
        replaced = replaced.replace("%maxplayers%", String.valueOf(Bukkit.getMaxPlayers()));
        replaced = replaced.replace("%server%", Bukkit.getServer().getName());

        // %motd%
        replaced = replaced.replace("%motd%", Bukkit.getServer().getMotd());

        // %version%
        replaced = replaced.replace("%version%", Bukkit.getServer().getVersion());

        // %plugins%
        Plugin[] plugins = Bukkit.getPluginManager().getPlugins();
        // Names are sorted alphabetically and joined with ", ".
        String pluginList = Arrays.stream(plugins)
                .map(Plugin::getName)
                .sorted()
                .collect(Collectors.joining(", "));
        replaced = replaced.replace("%plugins%", pluginList);

        // %uptime%
        long uptimeMillis = System.currentTimeMillis() - serverStartTime;
        // Uptime is measured from serverStartTime, which is set when this plugin object is
        // constructed.
        replaced = replaced.replace("%uptime%", formatDuration(uptimeMillis));

        // %default_world%
        World defaultWorld = Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().get(0);
        // Uses the first loaded world, or the literal "world" when no world is loaded.
        replaced = replaced.replace("%default_world%", defaultWorld != null ? defaultWorld.getName() : "world");

        // %server_ip% — try to get IP and port
        String serverIp;
        int serverPort = Bukkit.getServer().getPort();
        String ip = Bukkit.getServer().getIp();
        // A null or empty bind address falls back to "localhost" with the configured port, for
        // example "localhost:25565".
        if (ip != null && !ip.isEmpty()) {
            serverIp = ip + ":" + serverPort;
        } else {
            // fallback to localhost and port
            serverIp = "localhost:" + serverPort;
        }
        replaced = replaced.replace("%server_ip%", serverIp);

        // %world%, %world_time%, %world_day%, %world_players%, %world_weather%, %world_seed%
        if (player != null) {
            World w = player.getWorld();
            replaced = replaced.replace("%world%", w.getName());
            // getTime is the time of day in ticks, from 0 to 23999.
            replaced = replaced.replace("%world_time%", String.valueOf(w.getTime()));
            // Whole days from the total world time: for example, 50000 ticks / 24000 gives day 2.
            replaced = replaced.replace("%world_day%", String.valueOf(w.getFullTime() / 24000L));
            replaced = replaced.replace("%world_players%", String.valueOf(w.getPlayers().size()));
            // %world_weather% - derived from storm & thunder state
            replaced = replaced.replace("%world_weather%", getWeatherString(w));
            // %world_seed%
            replaced = replaced.replace("%world_seed%", String.valueOf(w.getSeed()));
        } else {
            // fallback if player is null
            replaced = replaced.replace("%world%", "world");
            // Fixed fallbacks are used for broadcasts, which have no player and so no world.
            replaced = replaced.replace("%world_time%", "0");
            replaced = replaced.replace("%world_day%", "0");
            replaced = replaced.replace("%world_players%", "0");
            replaced = replaced.replace("%world_weather%", "clear");
            replaced = replaced.replace("%world_seed%", "0");
        }

        // %tps%
        double tps = getServerTPS();
        // Locale.US forces a dot as the decimal separator, so 19.5 always prints as "19.50".
        replaced = replaced.replace("%tps%", String.format(Locale.US, "%.2f", tps));

        // %time%, %date%, %day%, %month%, %year%, %hour%, %minute%, %second%
        Calendar cal = Calendar.getInstance();
        // Formats use the JVM default time zone. A new formatter is built on each call, so no
        // formatter is shared between calls.
        replaced = replaced.replace("%time%", new SimpleDateFormat("HH:mm:ss").format(cal.getTime()));
        replaced = replaced.replace("%date%", new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime()));
        replaced = replaced.replace("%day%", String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
        // Calendar months are zero-based, so adding one makes January print as 1.
        replaced = replaced.replace("%month%", String.valueOf(cal.get(Calendar.MONTH) + 1));
        replaced = replaced.replace("%year%", String.valueOf(cal.get(Calendar.YEAR)));
        replaced = replaced.replace("%hour%", String.valueOf(cal.get(Calendar.HOUR_OF_DAY)));
        replaced = replaced.replace("%minute%", String.valueOf(cal.get(Calendar.MINUTE)));
        replaced = replaced.replace("%second%", String.valueOf(cal.get(Calendar.SECOND)));

        return replaced;
    }

    // Helper for weather string placeholder
    private String getWeatherString(World w) {
        // Thunder is only reported when a storm is also active; a storm without thunder reports
        // "rain".
        if (w.hasStorm()) {
            if (w.isThundering()) {
                return "thunder";
            } else {
                return "rain";
            }
        }
        return "clear";
    }

    // Reads the server's recent TPS via reflection, falling back to 20.0
    private double getServerTPS() {
        // Reads the first element of a recentTps double array, reached through a getServer method
        // and a public field. Any failure, a value that is not a double array, or an empty array
        // gives 20.0.
        try {
            Object server = Bukkit.getServer();
            Object minecraftServer = server.getClass().getMethod("getServer").invoke(server);
            Object recentTps = minecraftServer.getClass().getField("recentTps").get(minecraftServer);
            if (!(recentTps instanceof double[] tpsArray)) {
                return 20.0;
            }
            return tpsArray.length > 0 ? tpsArray[0] : 20.0;
        } catch (Exception e) {
            // fallback default
            return 20.0;
        }
    }

    // Format millis to HH:mm:ss
    private String formatDuration(long millis) {
        // Hours are not wrapped into days. For example, 3723500 ms is 3723 s, giving 01:02:03, and
        // 90000 s gives 25:00:00.
        long seconds = millis / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        long secs = seconds % 60;
        return String.format("%02d:%02d:%02d", hours, minutes, secs);
    }

    // Colorizes the text with MiniMessage or &-codes
    private Component colorize(String text) {
        // Command feedback also passes through here, so the same flag decides how the command's
        // tag strings are read.
        if (useMiniMessage) {
            return MiniMessage.miniMessage().deserialize(text);
        } else {
            return LegacyComponentSerializer.legacyAmpersand().deserialize(text);
        }
    }

    // -----------------------------
    // Command Execution (/automessages reload & toggle)
    // -----------------------------
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no arguments, prints usage and returns true, so Bukkit does not print its own usage
        // text.
        if (args.length == 0) {
            sender.sendMessage(LegacyComponentSerializer.legacySection().serialize(colorize("<gold>AutoMessages999 <gray>- <yellow>Usage:")));
            sender.sendMessage(LegacyComponentSerializer.legacySection().serialize(colorize("<yellow>/automessages reload <gray>- Reload the config")));
            sender.sendMessage(LegacyComponentSerializer.legacySection().serialize(colorize("<yellow>/automessages toggle <gray>- Enable/disable automated messages")));
            return true;
        }

        // Lower-cased with Locale.ROOT, so "RELOAD" matches regardless of the server's locale.
        String sub = args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "reload" -> {
                if (!sender.hasPermission("automessages.reload")) {
                    sender.sendMessage(LegacyComponentSerializer.legacySection().serialize(colorize("<red>You do not have permission to reload AutoMessages.</red>")));
                    return true;
                }
                // The reload must come before scheduling, so that tasks are rebuilt from the fresh
                // flags and interval list.
                reloadPluginConfig();
                scheduleAllMessages();
                sender.sendMessage(LegacyComponentSerializer.legacySection().serialize(colorize("<green>AutoMessages config reloaded and messages rescheduled.</green>")));
                getLogger().info(sender.getName() + " reloaded AutoMessages config.");
                return true;
            }
            case "toggle" -> {
                if (!sender.hasPermission("automessages.toggle")) {
                    sender.sendMessage(LegacyComponentSerializer.legacySection().serialize(colorize("<red>You do not have permission to toggle AutoMessages.</red>")));
                    return true;
                }
                // The new state is written back into config.yml, so a later reload or restart
                // keeps it.
                enabled = !enabled;
                getConfig().set("messages.enabled", enabled);
                saveConfig();
                // Enabling starts the tasks straight away. Disabling cancels them, and any task
                // still running would also stop itself on its next run.
                if (enabled) {
                    scheduleAllMessages();
                    sender.sendMessage(LegacyComponentSerializer.legacySection().serialize(colorize("<green>AutoMessages enabled.</green>")));
                    getLogger().info(sender.getName() + " enabled AutoMessages.");
                } else {
                    cancelAllTasks();
                    sender.sendMessage(LegacyComponentSerializer.legacySection().serialize(colorize("<red>AutoMessages disabled.</red>")));
                    getLogger().info(sender.getName() + " disabled AutoMessages.");
                }
                return true;
            }
            default -> {
                sender.sendMessage(LegacyComponentSerializer.legacySection().serialize(colorize("<red>Unknown subcommand. Use /automessages reload or /automessages toggle.</red>")));
                return true;
            }
        }
    }

    // -----------------------------
    // TabCompleter for /automessages command
    // -----------------------------
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Suggests subcommands that start with the typed prefix: "re" gives reload, and an empty
        // argument gives both.
        if (args.length == 1) {
            List<String> subs = Arrays.asList("reload", "toggle");
            return subs.stream()
                    .filter(s -> s.startsWith(args[0].toLowerCase(Locale.ROOT)))
                    .collect(Collectors.toList());
        }
        return Collections.emptyList();
    }


    // -----------------------------
    // Inner classes for message data
    // -----------------------------

    private static class TimedMessage {
        /**
         * One interval entry. permission and worlds narrow who receives it; the worlds set is
         * built in scheduleAllMessages.
         */
        final String message;
        final String permission; // nullable
        final Set<String> worlds; // empty = all worlds
        /**
         * Raised once per completed send run by the task that owns this entry.
         */
        private int sentCount = 0;

        TimedMessage(String message, String permission, Set<String> worlds) {
            this.message = message;
            this.permission = permission;
            this.worlds = worlds;
        }

        void incrementSentCount() {
            sentCount++;
        }

        int getSentCount() {
            return sentCount;
        }
    }

    /**
     * One join greeting. worlds holds a single name for per-world entries and is empty for global
     * ones; both sets come from the Collections factories.
     */
    private static class JoinMessage {
        final String message;
        final Set<String> worlds; // empty = all worlds

        JoinMessage(String message, Set<String> worlds) {
            this.message = message;
            this.worlds = worlds;
        }
    }

}
