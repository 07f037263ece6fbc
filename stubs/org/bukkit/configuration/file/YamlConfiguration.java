// Stand-in for the Bukkit server API, not the Minecraft server: a config file read and written through SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends ConfigurationSection {

    private YamlConfiguration(Map<Object, Object> map) {
        super(map);
    }

    /**
     * A missing or empty file gives an empty config.
     */
    @SuppressWarnings("unchecked")
    public static YamlConfiguration loadConfiguration(File file) throws IOException {
        Object loaded = null;
        if (file.exists()) {
            try (Reader reader = Files.newBufferedReader(file.toPath())) {
                loaded = new Yaml().load(reader);
            }
        }
        return new YamlConfiguration(loaded instanceof Map ? (Map<Object, Object>) loaded : new LinkedHashMap<>());
    }

    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), new Yaml(options).dump(map));
    }
}
