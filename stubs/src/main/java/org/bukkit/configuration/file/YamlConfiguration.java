// Stand-in for the Bukkit API, which no registry reached here serves (see README.md).
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.BufferedReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * Real YAML through SnakeYAML, so config.yml and graves.yml stay files a server owner can read and
 * edit.
 */
public class YamlConfiguration extends FileConfiguration {

    @Override
    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return map.isEmpty() ? "" : new Yaml(options).dump(map);
    }

    @Override
    public void loadFromString(String contents) {
        // Bukkit throws InvalidConfigurationException for bad YAML or a top level that is not a
        // map; here bad YAML throws SnakeYAML's unchecked YAMLException, and a bare list or scalar
        // leaves the section empty.
        Object data = new Yaml(new SafeConstructor(new LoaderOptions())).load(contents);
        map.clear();
        if (data instanceof Map<?, ?> values) {
            map.putAll(withStringKeys(values));
        }
    }

    // YAML keys such as 1 or true load as numbers and booleans; paths look them up as text.
    private static Map<String, Object> withStringKeys(Map<?, ?> values) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            Object value = entry.getValue() instanceof Map<?, ?> child ? withStringKeys(child) : entry.getValue();
            result.put(String.valueOf(entry.getKey()), value);
        }
        return result;
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (file.exists()) {
            try {
                config.loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
            } catch (IOException | YAMLException e) {
                Logger.getLogger("Minecraft").log(Level.SEVERE, "Cannot load " + file, e);
            }
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            // A read error escapes as UncheckedIOException from lines(), where Bukkit catches and
            // logs it.
            config.loadFromString(new BufferedReader(reader).lines().collect(Collectors.joining("\n")));
        } catch (YAMLException e) {
            Logger.getLogger("Minecraft").log(Level.SEVERE, "Cannot load configuration from stream", e);
        }
        return config;
    }
}
