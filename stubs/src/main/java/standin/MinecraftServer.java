// Stand-in for a Minecraft server (not a real one): loads one plug-in jar, ticks its scheduler every
// 50 ms and feeds it console lines. Players are given at start as name:play-ticks:perm,perm.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.Statistic;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/** The server, its scheduler and its console in one. */
public final class MinecraftServer implements Server, BukkitScheduler, ConsoleCommandSender {
  private final File root;
  private final PrintStream out;
  private final List<Player> players = new CopyOnWriteArrayList<>();
  private final Set<String> banned = new HashSet<>();
  private final List<Task> tasks = new CopyOnWriteArrayList<>();
  private final ExecutorService async = Executors.newCachedThreadPool();
  private volatile long tick;
  private volatile boolean running = true;
  private JavaPlugin plugin;
  private Set<String> commands;

  public MinecraftServer(File root, PrintStream out, String... playerSpecs) {
    this.root = root;
    this.out = out;
    for (String spec : playerSpecs) players.add(new OnlinePlayer(spec.split(":")));
  }

  public static void main(String[] args) throws Exception {
    PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
    MinecraftServer server = new MinecraftServer(new File("."), out, Arrays.copyOfRange(args, 1, args.length));
    server.start(new File(args[0]));
    Thread console = new Thread(() -> {
      try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
        for (String line; (line = in.readLine()) != null; ) server.console(line);
      } catch (Exception e) {
        out.println("Console closed: " + e);
      }
    });
    console.setDaemon(true);
    console.start();
    server.run();
    System.exit(0);
  }

  /** Loads the plug-in from a jar (or a classes folder), with its data folder plugins/NAME, and enables it. */
  public void start(File jar) throws Exception {
    URLClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, getClass().getClassLoader());
    PluginDescriptionFile description = new PluginDescriptionFile(loader.findResource("plugin.yml").openStream());
    commands = description.getCommands().keySet();
    plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
    Logger logger = Logger.getAnonymousLogger();
    logger.setUseParentHandlers(false);
    logger.addHandler(new Handler() {
      @Override public void publish(LogRecord r) { print("[" + r.getLevel() + "] [" + description.getName() + "] " + r.getMessage()); }
      @Override public void flush() {}
      @Override public void close() {}
    });
    plugin.init(this, description, new File(root, "plugins/" + description.getName()), logger);
    Bukkit.setServer(this);
    plugin.onEnable();
  }

  /** The main thread: runs what is due every tick until the server stops. */
  public void run() {
    while (running) {
      tick++;
      for (Task t : tasks) {
        if (t.due > tick) continue;
        if (t.period > 0) t.due += t.period;
        else tasks.remove(t);
        if (t.async) async.execute(t.task);
        else try {
          t.task.run();
        } catch (Throwable e) {
          print("Task failed: " + e);
        }
      }
      try {
        Thread.sleep(50);
      } catch (InterruptedException e) {
        return;
      }
    }
  }

  /** A line typed at the console; it runs on the main thread. */
  public void console(String line) {
    if (!line.trim().isEmpty()) runTask(plugin, () -> dispatchCommand(this, line));
  }

  private void print(String line) { out.println(line.replaceAll("§.", "")); }

  @Override
  public boolean dispatchCommand(CommandSender sender, String commandLine) {
    String[] words = (commandLine.startsWith("/") ? commandLine.substring(1) : commandLine).split(" ", -1);
    String[] args = Arrays.copyOfRange(words, 1, words.length);
    if (commands.contains(words[0])) return plugin.onCommand(sender, new Command(words[0]) {}, words[0], args);
    if (words[0].equals("stop")) {
      running = false;
      plugin.onDisable();
      async.shutdownNow();
    } else if ((words[0].equals("kick") || words[0].equals("ban")) && args.length > 0) {
      Player p = getPlayerExact(args[0]);
      if (words[0].equals("ban")) banned.add(args[0]);
      String reason = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
      print(words[0] + " " + args[0] + (p != null && players.remove(p) ? " (left the game): " : " (not online): ") + reason);
    } else {
      // Any other line, known or not, is only printed and returns true; Bukkit's dispatchCommand
      // reports an unknown command and returns false.
      print("Ran at the console: " + commandLine);
    }
    return true;
  }

  @Override public Collection<? extends Player> getOnlinePlayers() { return Collections.unmodifiableList(players); }

  /**
   * Always 20 here; a real server reports its configured player limit.
   */
  @Override public int getMaxPlayers() { return 20; }

  @Override
  public Player getPlayerExact(String name) {
    for (Player p : players) if (p.getName().equals(name)) return p;
    return null;
  }

  @Override public ConsoleCommandSender getConsoleSender() { return this; }

  @Override public BukkitScheduler getScheduler() { return this; }

  @Override public void sendMessage(String message) { print(message); }

  @Override public boolean hasPermission(String name) { return true; }

  /**
   * The owner is ignored; Bukkit's scheduler rejects a null plugin and throws
   * IllegalPluginAccessException for a disabled one.
   */
  @Override public BukkitTask runTask(Plugin owner, Runnable task) { return schedule(task, false, 0, 0); }

  @Override public BukkitTask runTaskAsynchronously(Plugin owner, Runnable task) { return schedule(task, true, 0, 0); }

  @Override public BukkitTask runTaskTimer(Plugin owner, Runnable task, long delay, long period) { return schedule(task, false, delay, period); }

  @Override
  public BukkitTask runTaskTimerAsynchronously(Plugin owner, Runnable task, long delay, long period) {
    return schedule(task, true, delay, period);
  }

  private BukkitTask schedule(Runnable task, boolean async, long delay, long period) {
    Task t = new Task(task, async, tick + Math.max(1, delay), period);
    tasks.add(t);
    return t;
  }

  private static final class Task implements BukkitTask {
    final Runnable task;
    final boolean async;
    final long period;
    long due;

    Task(Runnable task, boolean async, long due, long period) {
      this.task = task;
      this.async = async;
      this.due = due;
      this.period = period;
    }
  }

  private final class OnlinePlayer implements Player {
    private final String name;
    private final int playTicks;
    private final List<String> permissions;

    OnlinePlayer(String[] spec) {
      name = spec[0];
      playTicks = spec.length > 1 ? Integer.parseInt(spec[1]) : 0;
      permissions = spec.length > 2 ? Arrays.asList(spec[2].split(",")) : Collections.<String>emptyList();
    }

    @Override public String getName() { return name; }

    /**
     * Gives the same ticks for any statistic; Bukkit returns the count of the one asked for.
     */
    @Override public int getStatistic(Statistic statistic) { return playTicks; }

    @Override public boolean hasPermission(String permission) { return permissions.contains(permission); }

    @Override public void sendMessage(String message) { print(name + " sees: " + message); }

    @Override public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) { print(name + " sees the title: " + title + " " + subtitle); }
  }
}
