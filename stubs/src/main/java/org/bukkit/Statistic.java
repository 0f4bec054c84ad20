// Stand-in for the Bukkit API (not the real Bukkit): the play-time statistic, counted in ticks.
package org.bukkit;

public enum Statistic {
  /**
   * Only this constant here; Bukkit's Statistic has many.
   */
  PLAY_ONE_MINUTE
}
