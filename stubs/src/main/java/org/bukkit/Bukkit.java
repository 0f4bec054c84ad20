// Stand-in for the Bukkit API (not the real Bukkit): the static server access that N1cePay calls.
package org.bukkit;

import java.util.Collection;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;

public final class Bukkit {
  private static Server server;

  private Bukkit() {}

  /**
   * Overwrites any earlier server; Bukkit's setServer throws UnsupportedOperationException once
   * one is set.
   */
  public static void setServer(Server server) { Bukkit.server = server; }

  public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }

  public static int getMaxPlayers() { return server.getMaxPlayers(); }

  public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }

  public static ConsoleCommandSender getConsoleSender() { return server.getConsoleSender(); }

  public static boolean dispatchCommand(CommandSender sender, String commandLine) { return server.dispatchCommand(sender, commandLine); }
}
