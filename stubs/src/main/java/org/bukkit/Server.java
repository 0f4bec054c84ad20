// Stand-in for the Bukkit API (not the real Bukkit): the server members that N1cePay calls.
package org.bukkit;

import java.util.Collection;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
  Collection<? extends Player> getOnlinePlayers();

  int getMaxPlayers();

  Player getPlayerExact(String name);

  ConsoleCommandSender getConsoleSender();

  boolean dispatchCommand(CommandSender sender, String commandLine);

  BukkitScheduler getScheduler();
}
