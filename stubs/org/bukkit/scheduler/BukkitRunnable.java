// Stand-in for the Bukkit server API, not the Minecraft server: a task that the server's tick scheduler runs.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {

    private boolean cancelled;

    /**
     * The first run comes delay ticks from now (the next tick for 0), then one every period ticks.
     */
    public void runTaskTimer(Plugin plugin, long delay, long period) {
        Bukkit.getServer().schedule(this, delay, period);
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
