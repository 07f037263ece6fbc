// Stand-in for the Bukkit server API, not the Minecraft server: enables plug-ins and hands events to their @EventHandler methods.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class PluginManager {

    private final List<Plugin> plugins = new ArrayList<>();
    private final List<Map.Entry<Method, Listener>> handlers = new ArrayList<>();

    public Plugin[] getPlugins() {
        return plugins.toArray(new Plugin[0]);
    }

    public void enablePlugin(Plugin plugin) {
        plugins.add(plugin);
        plugin.onEnable();
    }

    public void disablePlugins() {
        // Only onDisable is called here; Bukkit also cancels the plug-in's scheduled tasks and
        // unregisters its listeners.
        plugins.forEach(Plugin::onDisable);
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                handlers.add(Map.entry(method, listener));
            }
        }
    }

    public void callEvent(Object event) {
        for (Map.Entry<Method, Listener> handler : handlers) {
            if (handler.getKey().getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.getKey().invoke(handler.getValue(), event);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    // Bukkit logs a failing handler instead of throwing.
                    throw new IllegalStateException("Could not pass " + event.getClass().getSimpleName(), e);
                }
            }
        }
    }
}
