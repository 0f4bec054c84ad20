// Stand-in for the Bukkit API (not the real Bukkit): the scheduler; delays and periods are in ticks.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
  BukkitTask runTask(Plugin plugin, Runnable task);

  BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);

  BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);

  BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period);
}
