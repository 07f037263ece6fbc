/*
 * Exercises the AutoMessages999 plug-in end to end. Each test writes a config.yml into a JUnit
 * temporary folder and starts a new Server from stubs there, whose loadPlugin enables the plug-in.
 * The test then feeds handle console lines such as join, wait, weather, cmd and tab. Players, the
 * console, the logger and tab completion each print with a bracketed prefix into the server's
 * printed list. taken reads those lines and clears the list, so each assertion sees only output
 * since the previous call; wait N runs 20 times N ticks.
 */
package com.yourname.automessages999;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

/**
 * Loads the plug-in as the stand-in server does and drives it through console lines.
 */
class AutoMessages999Test {

    /**
     * JUnit gives each test a new empty folder; the first test points it at a subfolder to start a
     * second server from nothing.
     */
    @TempDir
    Path folder;

    /**
     * Replaced on each start; the Server constructor registers the new one with Bukkit, so players
     * print into this instance's list.
     */
    private Server server;

    /**
     * Mirrors what loadPlugin gives the plug-in: the data folder plugins/<name> under folder,
     * where JavaPlugin keeps config.yml, with the name taken from plugin.yml.
     */
    private Path config() {
        return folder.resolve("plugins/AutoMessages999/config.yml");
    }

    private void writeConfig(String yaml) throws Exception {
        // Files.writeString fails when the parent folder is missing, and the first write comes
        // before the server has made it.
        Files.createDirectories(config().getParent());
        Files.writeString(config(), yaml);
    }

    /**
     * Starts the server on the folder, with this config.yml when it is not null.
     */
    private void start(String yaml) throws Exception {
        // With null no file is written, so the plug-in's saveDefaultConfig finds none and copies
        // the bundled resource.
        if (yaml != null) {
            writeConfig(yaml);
        }
        server = new Server(folder.toFile());
        server.loadPlugin();
    }

    private void run(String... lines) {
        for (String line : lines) {
            server.handle(line);
        }
    }

    /**
     * Takes the lines printed so far that start with one of the prefixes, so that the next call
     * gives only what came after.
     */
    private List<String> taken(String... prefixes) {
        // Player lines start with "[Name] ", console lines with "[console] ", logger lines with
        // "[LEVEL] [AutoMessages999] " and completions with "[tab] ".
        List<String> lines = server.getPrinted().stream()
                .filter(line -> Arrays.stream(prefixes).anyMatch(line::startsWith)).collect(Collectors.toList());
        // Every printed line is cleared, matched or not, so output left unasserted here never
        // leaks into a later call.
        server.getPrinted().clear();
        return lines;
    }

    @Test
    void enableWritesTheBundledConfigOnlyWhenNoneIsThere() throws Exception {
        start(null);
        try (InputStream bundled = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            assertEquals(new String(bundled.readAllBytes()), Files.readString(config()));
        }
        assertTrue(server.getPrinted().contains("[INFO] [AutoMessages999] AutoMessages999 has been enabled!"));

        String own = "messages:\n  join: [hi]\n";
        // A second server in a fresh subfolder, whose config.yml exists before enabling, so the
        // bundled copy must not overwrite it.
        folder = folder.resolve("other");
        start(own);
        assertEquals(own, Files.readString(config()));
    }

    @Test
    void intervalEntriesTakeTurnsWithinTheirOwnPeriod() throws Exception {
        start("messages:\n  interval:\n"
                + "    - {message: A, interval: 1}\n    - {message: B, interval: 1}\n    - {message: C, interval: 3}\n");
        // wait 3 runs 60 ticks after Alice, who holds automessages.use, has joined.
        run("join Alice world automessages.use", "wait 3");
        // In the first 60 ticks the two one-second entries alternate A, B, A, and the three-second
        // entry C fits between the first A and B.
        assertEquals(List.of("[Alice] A", "[Alice] C", "[Alice] B", "[Alice] A"), taken("[Alice]"));
        // A single further tick is expected to bring B and C at once.
        server.run(1);
        assertEquals(List.of("[Alice] B", "[Alice] C"), taken("[Alice]"));
    }

    @Test
    void intervalRunPassesWhenNoOnlinePlayerMayReceive() throws Exception {
        start("messages:\n  interval:\n    - {message: A, interval: 1}\n    - {message: B, interval: 1}\n"
                + "settings:\n  delay-first-message: true\n");
        // Bob lacks automessages.use; with delay-first-message set, nothing reaches him or the
        // console in the first 20 ticks.
        run("join Bob world", "wait 1");
        assertEquals(List.of(), taken("[Bob]", "[console]"));
        run("join Alice world automessages.use");
        server.run(19);
        // 19 ticks after Alice joins, still nothing, so her join does not start a message early.
        assertEquals(List.of(), taken("[Alice]"));
        server.run(1);
        // At tick 40 B, not A, arrives: the turn spent while no one could receive is not repeated.
        // Bob then gets it too. The order Bob, Alice, console matches Server.broadcastMessage,
        // which goes through players in join order and then the console.
        assertEquals(List.of("[Bob] B", "[Alice] B", "[console] B"), taken("[Bob]", "[Alice]", "[console]"));
    }

    @Test
    void filteredEntriesReachOnlyPermittedPlayersInListedWorlds() throws Exception {
        start("messages:\n  interval:\n"
                + "    - {message: 'P %playername% %world%', interval: 1, permission: vip}\n"
                + "    - {message: W, interval: 2, worlds: [nether]}\n");
        // Carol and Dan hold vip but not automessages.use. Bob holds automessages.use in nether.
        // Alice holds both in world.
        run("join Alice world automessages.use vip", "join Bob nether automessages.use",
                "join Carol world vip", "join Dan nether vip", "wait 1");
        // Only Alice matches the vip entry and only Bob the nether entry, and %playername% and
        // %world% are filled per receiver.
        assertEquals(List.of("[Alice] P Alice world", "[Bob] W"), taken("[Alice]", "[Bob]", "[Carol]", "[Dan]"));
    }

    @Test
    void joinSendsWorldMessagesFirstThenGlobalUpToTheMaximum() throws Exception {
        start("messages:\n  join: [G1, G2]\n  join-per-world: {world: [W1, W2]}\n  join-max-messages: 3\n");
        run("join Alice world", "join Bob nether");
        // Alice in world gets her world's W1 and W2, and the cap of 3 leaves room for only G1.
        // Bob's world nether has no list, so he gets G1 and G2.
        assertEquals(List.of("[Alice] W1", "[Alice] W2", "[Alice] G1", "[Bob] G1", "[Bob] G2"), taken("[Alice]", "[Bob]"));

        writeConfig("messages:\n  join: [G1, G2]\n  join-max-messages: 0\n");
        // The config is rewritten on disk before the reload, so the reload has to read the file
        // again.
        run("cmd console automessages reload", "join Carol world");
        // With join-max-messages 0 the assertion expects exactly one line, G1, not none and not
        // both.
        assertEquals(List.of("[Carol] G1"), taken("[Carol]"));

        run("cmd console automessages toggle", "join Dan world");
        // Toggling off from the console stops join messages as well as the interval timers.
        assertEquals(List.of(), taken("[Dan]"));
    }

    @Test
    void placeholdersAreFilledAndColoursKept() throws Exception {
        start("messages:\n  join: ['<gold>%playername% %world% %world_weather% %online%']\n"
                + "  interval: [{message: '%playername% %world% %world_weather% %tps%'}]\n");
        // Rain sets storm without thunder before Alice joins; thunder is set before Bob joins, so
        // the two lines differ in weather and in the online count of 1 and 2.
        run("weather world rain", "join Alice world automessages.use", "weather world thunder", "join Bob world");
        List<String> lines = taken("[Alice]", "[Bob]");
        // The <gold> tag is expected to come out as the section code §6.
        assertTrue(lines.contains("[Alice] §6Alice world rain 1"), lines::toString);
        assertTrue(lines.contains("[Bob] §6Bob world thunder 2"), lines::toString);
        server.run(1);
        // The interval line reaches the console with Player, world and clear in the placeholders
        // and %tps% as 20.00.
        assertEquals(List.of("[console] Player world clear 20.00"), taken("[console]"));

        writeConfig("messages:\n  join: ['&6x &r&cz']\nsettings:\n  use-minimessage: false\n");
        run("cmd console automessages reload", "join Carol world");
        // With use-minimessage false, &6 and &c become §6 and §c, and &r is expected to leave
        // nothing behind.
        assertEquals(List.of("[Carol] §6x §cz"), taken("[Carol]"));
    }

    @Test
    void commandWithoutOrWithUnknownSubcommandAnswersUsageOrHint() throws Exception {
        start(null);
        // A bare command answers with the three usage lines, and an unknown subcommand answers
        // with the one-line hint.
        run("cmd console automessages", "cmd console automessages foo");
        assertEquals(List.of("[console] §6AutoMessages999 §7- §eUsage:",
                "[console] §e/automessages reload §7- Reload the config",
                "[console] §e/automessages toggle §7- Enable/disable automated messages",
                "[console] §cUnknown subcommand. Use /automessages reload or /automessages toggle."), taken("[console]"));
    }

    @Test
    void reloadRereadsTheConfigAndNeverDoublesTasks() throws Exception {
        start("messages:\n  interval: [{message: Old, interval: 1}]\n");
        run("join Alice world automessages.use", "wait 1");
        writeConfig("messages:\n  interval: [{message: New, interval: 1}]\n");
        // Alice holds only automessages.use, so her reload is refused and the old message keeps
        // its timer.
        run("cmd Alice automessages reload");
        assertEquals(List.of("[Alice] Old", "[Alice] §cYou do not have permission to reload AutoMessages."), taken("[Alice]"));
        run("wait 1");
        assertEquals(List.of("[Alice] Old"), taken("[Alice]"));

        // Two reloads in a row must still leave one timer: after the next wait New appears once.
        run("cmd console automessages reload", "cmd console automessages reload");
        // The log names the sender by getName, which is console for the console.
        assertTrue(taken("[INFO]").contains("[INFO] [AutoMessages999] console reloaded AutoMessages config."));
        run("wait 1");
        assertEquals(List.of("[Alice] New"), taken("[Alice]"));
    }

    @Test
    void toggleStoresTheStateAndStopsOrRestartsTheTimers() throws Exception {
        start("messages:\n  interval: [{message: M, interval: 1}]\n");
        // Alice's toggle is refused and the console's toggle turns messages off. The 60 seconds
        // that follow bring no M.
        run("join Alice world automessages.use", "cmd Alice automessages toggle", "cmd console automessages toggle", "wait 60");
        assertEquals(List.of("[Alice] §cYou do not have permission to toggle AutoMessages."), taken("[Alice]"));
        Map<String, Map<String, Object>> saved = new Yaml().load(Files.readString(config()));
        // The off state is written back into config.yml under messages.enabled, so it survives a
        // reload or restart.
        assertEquals(false, saved.get("messages").get("enabled"));

        run("cmd console automessages toggle", "wait 1");
        // The console sees its confirmation first, and the restarted timer fires within one wait,
        // reaching Alice before the console.
        assertEquals(List.of("[console] §aAutoMessages enabled.", "[Alice] M", "[console] M"), taken("[Alice]", "[console]"));
    }

    @Test
    void tabCompletesTheFirstArgumentByPrefix() throws Exception {
        start(null);
        // With no argument, the Server passes a single empty string, so every subcommand matches.
        // A second argument has no completions.
        run("tab console automessages t", "tab console automessages RE", "tab console automessages", "tab console automessages reload r");
        // RE matching reload shows the prefix test ignores case; the final "[tab] " is an empty
        // completion list.
        assertEquals(List.of("[tab] toggle", "[tab] reload", "[tab] reload toggle", "[tab] "), taken("[tab]"));
    }

    @Test
    void disableCancelsEveryTask() throws Exception {
        start("messages:\n  interval: [{message: A, interval: 1}, {message: B, interval: 2}]\n");
        // stop only calls onDisable, since the PluginManager in stubs cancels nothing. The plug-in
        // must cancel its own timers.
        server.stop();
        // The long prefix picks the disable line out of all INFO output.
        assertEquals(List.of("[INFO] [AutoMessages999] AutoMessages999 has been disabled!"), taken("[INFO] [AutoMessages999] AutoMessages999 has been d"));
        // 1000 ticks cover many periods of both entries, so any timer still alive would print to
        // the console.
        server.run(1000);
        assertEquals(List.of(), taken("[console]"));
    }

    @Test
    void invalidIntervalEntriesAreSkippedOrFallBackToTwentySeconds() throws Exception {
        // Entries one to five are a bare string, a map without message, a missing interval, a
        // non-numeric interval and a negative interval.
        start("messages:\n  interval:\n    - just text\n    - {interval: 5}\n    - {message: M1}\n"
                + "    - {message: M2, interval: abc}\n    - {message: M3, interval: -5}\n");
        List<String> warnings = taken("[WARNING]");
        for (String warning : List.of("entry #1 is not a valid map. Skipping.", "entry #2 missing valid 'message' field.",
                "#3 missing 'interval' field. Defaulting to 20.", "#4 has invalid interval: abc. Using 20.",
                "#5 has non-positive interval: -5. Using 20.")) {
            // Warnings count entries from 1 and are matched by their endings, since the logger
            // prefixes level and plug-in name.
            assertTrue(warnings.stream().anyMatch(line -> line.endsWith(warning)), warning);
        }
        // M3 falls back to 20 like M1 and M2. Within 401 ticks the assertion expects only M1 then
        // M2 on the console, and nothing from the skipped entries.
        server.run(401);
        assertEquals(List.of("[console] M1", "[console] M2"), taken("[console]"));
    }
}
