// Stand-in for the Bukkit API (not the real Bukkit): a task handed to the scheduler.
package org.bukkit.scheduler;

/**
 * Bukkit's BukkitTask also has cancel and getTaskId; this has none.
 */
public interface BukkitTask {
}
