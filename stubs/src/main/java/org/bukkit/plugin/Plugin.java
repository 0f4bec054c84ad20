// Stand-in for the Bukkit API (not the real Bukkit): what the scheduler takes as the owner of a task.
package org.bukkit.plugin;

public interface Plugin {
}
