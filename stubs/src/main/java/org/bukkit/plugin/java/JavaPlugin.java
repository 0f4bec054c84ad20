// Stand-in for the Bukkit API (not the real Bukkit): the base class of a plug-in, with its config.yml
// in its data folder.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
  private Server server;
  private PluginDescriptionFile description;
  private File configFile;
  private Logger logger;
  private FileConfiguration config;

  /** Called by the server stand-in before onEnable, where a real server's plug-in loader would. */
  public final void init(Server server, PluginDescriptionFile description, File dataFolder, Logger logger) {
    this.server = server;
    this.description = description;
    this.configFile = new File(dataFolder, "config.yml");
    this.logger = logger;
  }

  public void onEnable() {}

  public void onDisable() {}

  public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { return false; }

  public final Server getServer() { return server; }

  public final PluginDescriptionFile getDescription() { return description; }

  public Logger getLogger() { return logger; }

  public InputStream getResource(String filename) { return getClass().getClassLoader().getResourceAsStream(filename); }

  public FileConfiguration getConfig() {
    if (config == null) reloadConfig();
    return config;
  }

  /**
   * Read failures and invalid YAML throw here; Bukkit's reloadConfig logs them and keeps only the
   * jar's defaults.
   */
  public void reloadConfig() {
    try (InputStream defaults = getResource("config.yml")) {
      config = new FileConfiguration(configFile, defaults);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public void saveConfig() {
    try {
      getConfig().save(configFile);
    } catch (IOException e) {
      logger.severe("Could not save " + configFile + ": " + e);
    }
  }

  public void saveDefaultConfig() {
    if (configFile.exists()) return;
    configFile.getParentFile().mkdirs();
    try (InputStream in = getResource("config.yml")) {
      // Without config.yml in the jar this throws NullPointerException; Bukkit's throws
      // IllegalArgumentException.
      Files.copy(in, configFile.toPath());
    } catch (IOException e) {
      logger.severe("Could not save " + configFile + ": " + e);
    }
  }
}
