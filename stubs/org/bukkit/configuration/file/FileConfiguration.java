// Stand-in for Bukkit's FileConfiguration.
package org.bukkit.configuration.file;

import java.util.HashMap;
import java.util.List;

public class FileConfiguration extends HashMap<String, Object> {
    public List<String> getStringList(String path) {
        // Keys here are top-level only; Bukkit follows dotted paths into nested sections.
        return (List<String>) getOrDefault(path, List.of());
    }
}
