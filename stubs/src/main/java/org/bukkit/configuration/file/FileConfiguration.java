// Stand-in for the Bukkit API (not the real Bukkit): a plug-in's config.yml (top-level keys), read and
// written with SnakeYAML in UTF-8, over the defaults that the plug-in jar ships.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {
  private final Map<String, Object> values = new LinkedHashMap<>();
  private final Map<String, Object> defaults = new LinkedHashMap<>();
  private final FileConfigurationOptions options = new FileConfigurationOptions();

  public FileConfiguration(File file, InputStream defaultsStream) throws IOException {
    if (defaultsStream != null) read(defaultsStream, defaults);
    if (file.exists()) try (InputStream in = new FileInputStream(file)) { read(in, values); }
  }

  private static void read(InputStream in, Map<String, Object> into) {
    // Invalid YAML throws SnakeYAML's YAMLException here; Bukkit's load throws
    // InvalidConfigurationException.
    Map<String, Object> map = new Yaml().load(new InputStreamReader(in, StandardCharsets.UTF_8));
    if (map != null) into.putAll(map);
  }

  public FileConfigurationOptions options() { return options; }

  public Object get(String path) { return values.containsKey(path) ? values.get(path) : defaults.get(path); }

  /**
   * Counts only keys from the file or set, whatever copyDefaults says; Bukkit's isSet also counts
   * a default when copyDefaults is on.
   */
  public boolean isSet(String path) { return values.containsKey(path); }

  public void set(String path, Object value) {
    if (value == null) values.remove(path);
    else values.put(path, value);
  }

  public String getString(String path, String def) {
    Object v = get(path);
    return v == null ? def : v.toString();
  }

  public int getInt(String path, int def) {
    Object v = get(path);
    return v instanceof Number ? ((Number) v).intValue() : def;
  }

  public List<String> getStringList(String path) {
    List<String> list = new ArrayList<>();
    Object v = get(path);
    if (v instanceof List) for (Object o : (List<?>) v) list.add(String.valueOf(o));
    return list;
  }

  public void save(File file) throws IOException {
    Map<String, Object> out = new LinkedHashMap<>(values);
    if (options.copyDefaults()) defaults.forEach(out::putIfAbsent);
    DumperOptions style = new DumperOptions();
    style.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
    file.getParentFile().mkdirs();
    try (Writer w = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
      new Yaml(style).dump(out, w);
    }
  }
}
