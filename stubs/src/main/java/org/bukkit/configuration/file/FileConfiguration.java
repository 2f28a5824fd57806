// Stand-in for the Bukkit API, which no registry reached here serves (see README.md).
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;

import org.bukkit.configuration.MemorySection;

/**
 * Lacks Bukkit's load methods and options; loading goes through loadFromString or
 * YamlConfiguration.loadConfiguration.
 */
public abstract class FileConfiguration extends MemorySection {

    public FileConfiguration() {
        super(new LinkedHashMap<>());
    }

    public void save(File file) throws IOException {
        if (file.getParentFile() != null) {
            Files.createDirectories(file.getParentFile().toPath());
        }
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public abstract String saveToString();

    public abstract void loadFromString(String contents);
}
