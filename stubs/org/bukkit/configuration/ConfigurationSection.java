// Stand-in for the Bukkit server API, not the Minecraft server: a part of a loaded YAML config, read by dotted paths.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {

    protected final Map<Object, Object> map;

    public ConfigurationSection(Map<Object, Object> map) {
        this.map = map;
    }

    public Object get(String path) {
        Object value = map;
        for (String key : path.split("\\.")) {
            if (!(value instanceof Map<?, ?> section)) {
                return null;
            }
            value = section.get(key);
        }
        return value;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number value ? value.intValue() : def;
    }

    public List<?> getList(String path) {
        return get(path) instanceof List<?> value ? value : null;
    }

    public List<String> getStringList(String path) {
        List<String> strings = new ArrayList<>();
        if (get(path) instanceof List<?> value) {
            for (Object item : value) {
                if (item != null && !(item instanceof Map) && !(item instanceof List)) {
                    strings.add(item.toString());
                }
            }
        }
        return strings;
    }

    @SuppressWarnings("unchecked")
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof Map<?, ?> value ? new ConfigurationSection((Map<Object, Object>) value) : null;
    }

    /**
     * The keys in file order; only the top level is given, so deep is not read.
     */
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        map.keySet().forEach(key -> keys.add(String.valueOf(key)));
        return keys;
    }

    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] keys = path.split("\\.");
        Map<Object, Object> section = map;
        for (int i = 0; i < keys.length - 1; i++) {
            if (!(section.get(keys[i]) instanceof Map)) {
                section.put(keys[i], new LinkedHashMap<>());
            }
            section = (Map<Object, Object>) section.get(keys[i]);
        }
        // A null value is stored under the key here; Bukkit's set removes the key instead.
        section.put(keys[keys.length - 1], value);
    }
}
