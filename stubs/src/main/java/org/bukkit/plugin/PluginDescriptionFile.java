// Stand-in for the Bukkit API (not the real Bukkit): a plug-in's plugin.yml.
package org.bukkit.plugin;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile {
  private final Map<String, Object> map;

  public PluginDescriptionFile(InputStream stream) {
    map = new Yaml().load(new InputStreamReader(stream, StandardCharsets.UTF_8));
  }

  /**
   * A missing name, main or version reads as "null" here; Bukkit throws
   * InvalidDescriptionException.
   */
  public String getName() { return String.valueOf(map.get("name")); }

  public String getMain() { return String.valueOf(map.get("main")); }

  public String getVersion() { return String.valueOf(map.get("version")); }

  @SuppressWarnings("unchecked")
  public Map<String, Map<String, Object>> getCommands() {
    Object commands = map.get("commands");
    return commands instanceof Map ? (Map<String, Map<String, Object>>) commands : Collections.emptyMap();
  }
}
