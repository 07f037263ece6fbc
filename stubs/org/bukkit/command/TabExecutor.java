// Stand-in for the Bukkit server API, not the Minecraft server.
package org.bukkit.command;

public interface TabExecutor extends CommandExecutor, TabCompleter {
}
