// Stand-in for the Bukkit API (not the real Bukkit): the player members that N1cePay calls.
package org.bukkit.entity;

import org.bukkit.Statistic;
import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {
  String getName();

  int getStatistic(Statistic statistic);

  void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);
}
