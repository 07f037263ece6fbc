// Stand-in for the Bukkit server API, not the Minecraft server: whoever runs a command or gets a message.
package org.bukkit.command;

public interface CommandSender {

    void sendMessage(String message);

    boolean hasPermission(String permission);

    String getName();
}
