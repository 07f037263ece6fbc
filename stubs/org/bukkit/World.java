// Stand-in for the Bukkit server API, not the Minecraft server: a world with its clock, weather and players.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.entity.Player;

public class World {

    private final String name;
    private final long seed = ThreadLocalRandom.current().nextLong();
    private final List<Player> players = new ArrayList<>();
    // The server adds one each tick.
    long fullTime;
    private boolean storm;
    private boolean thundering;

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public long getFullTime() {
        return fullTime;
    }

    public long getTime() {
        return fullTime % 24000L;
    }

    public List<Player> getPlayers() {
        return players;
    }

    public boolean hasStorm() {
        return storm;
    }

    public void setStorm(boolean storm) {
        this.storm = storm;
    }

    public boolean isThundering() {
        return thundering;
    }

    public void setThundering(boolean thundering) {
        this.thundering = thundering;
    }

    public long getSeed() {
        return seed;
    }
}
