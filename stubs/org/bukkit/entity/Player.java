// Stand-in for the Bukkit server API, not the Minecraft server: an online player holding exactly the permissions given.
package org.bukkit.entity;

import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

public class Player implements CommandSender {

    private final String name;
    private final World world;
    private final Set<String> permissions;

    public Player(String name, World world, Set<String> permissions) {
        this.name = name;
        this.world = world;
        this.permissions = permissions;
    }

    @Override
    public String getName() {
        return name;
    }

    public World getWorld() {
        return world;
    }

    @Override
    public boolean hasPermission(String permission) {
        return permissions.contains(permission);
    }

    @Override
    public void sendMessage(String message) {
        Bukkit.getServer().print("[" + name + "] " + message);
    }
}
