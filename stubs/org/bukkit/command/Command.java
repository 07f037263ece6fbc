// Stand-in for the Bukkit server API, not the Minecraft server: a command; the plug-in reads none of its members.
package org.bukkit.command;

public class Command {
}
