// Stand-in for the Bukkit server API, not the Minecraft server.
package org.bukkit.event;

public interface Listener {
}
