/*
 * Connects a Bukkit server to a remote shop service over HTTP. A main-thread timer builds a JSON
 * snapshot of the online players and hands the finished string to an async task that POSTs it. A
 * separate async timer polls a commands endpoint and schedules the parsed commands back onto the
 * main thread, where they are dispatched as the console. Both network paths write the shared
 * contact fields that the console status subcommand reads, and reloadSettings must run before
 * startTasks because the timers start only once an api-key is loaded.
 */
package ru.velnotec.pay;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Statistic;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * N1cePay — плагин-клиент для VelnoTec. Раз в N секунд шлёт в облако снимок
 * сервера (сколько игроков онлайн) и состав онлайн-игроков
 * (ник, привилегия, время на сервере).
 *
 * Время игрока берётся из встроенных игровых статистик (секунды). Привилегии —
 * по пермишеншну group.&lt;name&gt; (настраиваемый список). Плагин также
 * ЗАБИРАЕТ у облака команды (выдачи, бан/кик, титулы) и выполняет их в консоли.
 *
 * Настройка: после установки введите команду /n1cepay setup в консоли
 * и укажите ключ магазина. Если у магазина несколько серверов — задайте
 * ключ сервера командой /n1cepay server.
 *
 * Client plugin for VelnoTec. Every N seconds it sends a snapshot of the
 * server (number of online players) and the list of online players
 * (nick, privilege, time on the server) to the cloud.
 *
 * The player's time is taken from the built-in game statistics (seconds). Privileges are
 * checked by permission group.&lt;name&gt; (configurable list).
 * The plugin also RECEIVES commands from the cloud (deliveries, ban/kick, titles)
 * and executes them in the console.
 *
 * Setup: after installing, type /n1cepay setup in the console and enter the
 * shop key. If the shop has several servers, set the server key with
 * /n1cepay server.
 */
public final class N1cePay extends JavaPlugin {

  /**
   * Shop key from the api-key setting. While it is empty, startTasks schedules nothing, and it
   * appears in request paths only when serverKey is empty.
   */
  private String apiKey = "";
  private String serverKey = "";
  /**
   * Base address with trailing slashes stripped by reloadSettings, so endpoint paths can be
   * appended with a leading slash.
   */
  private String serverUrl = "";
  /**
   * Seconds between snapshots; reloadSettings raises it to at least 10.
   */
  private int intervalSeconds = 60;
  /**
   * Checked in order by privilegeOf, so the first group a player holds wins. It is replaced by the
   * config list only when that list is non-empty.
   */
  private List<String> privilegeGroups = Arrays.asList("admin", "mod", "vip", "premium", "default");
  private String defaultPrivilege = "";

  /**
   * Contact fields written from async HTTP tasks and read by the status subcommand. Zero in
   * lastContactAt means no successful response has arrived yet.
   */
  private long lastContactAt = 0;
  private String lastContactStatus = "не было связи";
  private String lastError = "";
  /**
   * Volatile because fetchCommands assigns it from an async thread. The list is replaced whole,
   * never mutated, so the status loop iterates a stable list.
   */
  private volatile List<String> lastCommands = new ArrayList<>();

  /**
   * Console setup dialog state: step 1 waits for a shop key, step 2 waits for a yes/no on
   * replacing an existing one. setupAwait gates the step handling in onCommand.
   */
  private int setupStep = 0;
  private boolean setupAwait = false;
  private CommandSender setupSender = null;

  /**
   * Formats an epoch-millisecond stamp as hours:minutes:seconds in the default time zone, falling
   * back to the raw number if formatting throws.
   */
  private String fmtTime(long ms) {
    try { return new java.text.SimpleDateFormat("HH:mm:ss").format(new java.util.Date(ms)); }
    catch (Throwable t) { return String.valueOf(ms); }
  }

  @Override
  public void onEnable() {
    // The order matters: the default file is written, then old keys are migrated, then fields are
    // loaded, so the banner and tasks see the final values.
    saveDefaultConfig();
    migrateConfig();
    reloadSettings();
    printBanner();
    startTasks();
  }

  /**
   * Stops a reload from scheduling a second set of timers after the first successful start.
   */
  private boolean tasksStarted = false;

  private void startTasks() {
    if (tasksStarted) return;
    // Without a key nothing is scheduled. tasksStarted stays false, so a later setup followed by
    // reload can still start the timers.
    if (apiKey.isEmpty()) {
      getLogger().warning("api-key не задан в config.yml — плагин не будет отправлять данные на VelnoTec.");
      getLogger().warning("Впишите секретный ключ магазина (кабинет → Сервер → Секретный ключ) и перезагрузите плагин.");
      return;
    }
    tasksStarted = true;
    // Converts seconds to ticks at 20 per second, with a floor of one second; for example 60 s
    // gives 1200 ticks.
    long periodTicks = Math.max(20L, intervalSeconds * 20L);
    // The snapshot is built on the main thread because it reads players, permissions and
    // statistics. Only the finished string crosses to the async task that makes the blocking HTTP
    // call.
    getServer().getScheduler().runTaskTimer(this, () -> {
      final String json = buildJson();
      getServer().getScheduler().runTaskAsynchronously(this, () -> sendJson(json));
    }, 20L, periodTicks);
    getLogger().info("N1cePay v" + getDescription().getVersion() + " подключён к " + serverUrl + " (буду слать данные каждые " + intervalSeconds + " c)");
    // Polls for commands every 100 ticks (about 5 s) after a 40-tick delay, independent of the
    // snapshot interval.
    getServer().getScheduler().runTaskTimerAsynchronously(this, this::fetchCommands, 40L, 100L);
    getServer().getScheduler().runTaskAsynchronously(this, this::checkUpdate);
  }

  @Override public void onDisable() { getLogger().info("N1cePay отключён."); }

  /**
   * Asks the service once at start for the latest plugin version and logs a notice only when that
   * version is newer than the running one. Every failure is swallowed, including a non-2xx status,
   * a missing field or a version string that fails to parse.
   */
  private void checkUpdate() {
    try {
      HttpURLConnection conn = (HttpURLConnection) new URL(serverUrl + "/api/plugin/latest").openConnection();
      try {
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(6000);
        conn.setReadTimeout(6000);
        final int code = conn.getResponseCode();
        if (code < 200 || code >= 300) return;
        final String body = readBody(conn);
        // The version is pulled out with a regex rather than a JSON parser, so a missing field
        // ends the check silently.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"version\"\\s*:\\s*\"([^\"]+)\"").matcher(body == null ? "" : body);
        if (!m.find()) return;
        final String latest = m.group(1).trim();
        final String current = getDescription().getVersion();
        if (latest.isEmpty() || latest.equals(current)) return;
        if (compareVersions(current, latest) < 0) {
          getLogger().info("[VelnoTec] Вышло новое обновление плагина, настоятельно рекомендуем обновиться -> https://pay-service.example/cabinet (текущая версия плагина: " + current + ") -> новая версия плагина: " + latest);
        }
      } finally { conn.disconnect(); }
    } catch (Throwable ignored) {}
  }

  /**
   * Compares dotted versions numerically after dropping everything except digits and dots,
   * treating missing parts as zero. For example, 1.2 against 1.10 compares 2 with 10 and returns a
   * negative value, while 1.2 and 1.2.0 compare equal.
   */
  private static int compareVersions(String a, String b) {
    final String[] pa = a.replaceAll("[^0-9.]", "").split("\\.");
    final String[] pb = b.replaceAll("[^0-9.]", "").split("\\.");
    final int n = Math.max(pa.length, pb.length);
    for (int i = 0; i < n; i++) {
      final int x = i < pa.length ? Integer.parseInt(pa[i]) : 0;
      final int y = i < pb.length ? Integer.parseInt(pb[i]) : 0;
      if (x != y) return Integer.compare(x, y);
    }
    return 0;
  }

  private void migrateConfig() {
    // copyDefaults adds keys that exist in the bundled defaults but are absent from the user file.
    // server-id is then removed and server-key is made to exist before the file is written back.
    getConfig().options().copyDefaults(true);
    getConfig().set("server-id", null);
    if (!getConfig().isSet("server-key")) getConfig().set("server-key", "");
    saveConfig();
  }

  private void reloadSettings() {
    // Rereads config.yml from disk, so edits made outside the game are picked up.
    reloadConfig();
    apiKey = cfg("api-key");
    serverKey = cfg("server-key");
    String u = cfg("server-url");
    while (u.endsWith("/")) u = u.substring(0, u.length() - 1);
    // The loop above strips every trailing slash, so a value ending in "//" loses both. An empty
    // value falls back to the built-in default address.
    serverUrl = u.isEmpty() ? "https://pay-service.example" : u;
    // A missing or smaller value is raised to 10 seconds.
    intervalSeconds = Math.max(10, getConfig().getInt("interval-seconds", 60));
    List<String> groups = getConfig().getStringList("privilege-groups");
    if (groups != null && !groups.isEmpty()) privilegeGroups = groups;
    defaultPrivilege = cfg("default-privilege");
  }

  /**
   * Returns the trimmed value, or an empty string when the key is absent, so callers never see
   * null.
   */
  private String cfg(String key) {
    String v = getConfig().getString(key, "");
    return v == null ? "" : v.trim();
  }

  /**
   * A non-empty server key replaces the shop key in every endpoint path.
   */
  private String useKey() { return serverKey.isEmpty() ? apiKey : serverKey; }

  /**
   * Reads the play-time statistic in ticks and divides it by 20 to get seconds; for example 72000
   * ticks gives 3600. The constant is tried as PLAY_ONE_MINUTE through reflection, then as
   * PLAY_ONE_TICK, and 0 is reported if neither exists on the running server API.
   */
  private long playtimeSeconds(Player p) {
    try {
      Field f = Statistic.class.getDeclaredField("PLAY_ONE_MINUTE");
      if (f != null) return p.getStatistic((Statistic) f.get(null)) / 20L;
    } catch (Throwable ignored) {}
    try {
      Statistic st = Statistic.valueOf("PLAY_ONE_TICK");
      return p.getStatistic(st) / 20L;
    } catch (Throwable ignored) {}
    return 0L;
  }

  /**
   * Returns the first configured group whose group.<name> permission the player holds, skipping
   * blank entries. With no match it returns defaultPrivilege, which may be empty.
   */
  private String privilegeOf(Player p) {
    for (String g : privilegeGroups) {
      if (g == null || g.trim().isEmpty()) continue;
      if (p.hasPermission("group." + g)) return g;
    }
    return defaultPrivilege;
  }

  /**
   * Builds the snapshot by hand. Nick and privilege pass through esc so quotes or backslashes
   * cannot break the JSON, while playtime is written as a bare number.
   */
  private String buildJson() {
    StringBuilder sb = new StringBuilder();
    sb.append('{');
    sb.append("\"online\":").append(Bukkit.getOnlinePlayers().size()).append(',');
    sb.append("\"maxPlayers\":").append(Bukkit.getMaxPlayers()).append(',');
    sb.append("\"players\":[");
    boolean first = true;
    int n = 0;
    for (Player p : Bukkit.getOnlinePlayers()) {
      // online counts the whole server while the array is capped: with 250 players online, online
      // is 250 but only 200 player objects are sent.
      if (n >= 200) break;
      if (!first) sb.append(',');
      first = false;
      sb.append("{\"nickname\":\"").append(esc(p.getName()))
        .append("\",\"privilege\":\"").append(esc(privilegeOf(p)))
        .append("\",\"playtime\":").append(playtimeSeconds(p))
        .append('}');
      n++;
    }
    sb.append("]}");
    return sb.toString();
  }

  /**
   * Runs on an async thread. It POSTs the snapshot to the monitor endpoint and maps the HTTP
   * status onto the shared contact fields. Only a 2xx answer updates lastContactAt, so status
   * keeps showing the last good time through later errors.
   */
  private void sendJson(String json) {
    HttpURLConnection conn = null;
    try {
      URL url = new URL(serverUrl + "/api/plugin/" + useKey() + "/monitor");
      conn = (HttpURLConnection) url.openConnection();
      conn.setRequestMethod("POST");
      conn.setRequestProperty("Content-Type", "application/json");
      conn.setUseCaches(false);
      conn.setDoOutput(true);
      conn.setConnectTimeout(8000);
      conn.setReadTimeout(8000);
      try (OutputStream os = conn.getOutputStream()) {
        os.write(json.getBytes(StandardCharsets.UTF_8));
      }
      // getResponseCode completes the request and blocks until the status line arrives or the 8 s
      // read timeout fires.
      int code = conn.getResponseCode();
      if (code >= 200 && code < 300) {
        lastContactAt = System.currentTimeMillis();
        lastContactStatus = "связь есть (" + code + ")";
        lastError = "";
      } else if (code == 404) {
        lastContactStatus = "ключ не найден (404)";
        lastError = "магазин с таким ключом не найден";
        getLogger().warning("VelnoTec: магазин с таким ключом не найден (404). Проверьте api-key в config.yml.");
      } else if (code == 429) {
        lastContactStatus = "слишком частые запросы (429)";
        lastError = "увеличьте interval-seconds";
        getLogger().warning("VelnoTec: слишком частые запросы (429). Увеличьте interval-seconds.");
      } else {
        lastContactStatus = "ошибка сервера (" + code + ")";
        lastError = "ответ " + code;
        getLogger().warning("VelnoTec: ответ " + code);
      }
    } catch (Throwable t) {
      // A network failure records the error but leaves lastContactStatus as it was, so status can
      // show an earlier success next to this error.
      lastError = "нет связи: " + t.getMessage();
      getLogger().warning("Не удалось отправить данные на VelnoTec: " + t.getMessage());
    } finally {
      // Disconnecting in finally releases the connection on every path, including exceptions
      // thrown before any status was read.
      if (conn != null) conn.disconnect();
    }
  }

  /**
   * Runs from the async timer. A 2xx body is parsed into command arrays, a summary is stored for
   * status, and execution is handed to the main thread, where console dispatch and player lookups
   * take place.
   */
  private void fetchCommands() {
    try {
      URL url = new URL(serverUrl + "/api/plugin/" + useKey() + "/commands");
      HttpURLConnection conn = (HttpURLConnection) url.openConnection();
      try {
        conn.setRequestMethod("GET");
        conn.setRequestProperty("Accept", "application/json");
        conn.setConnectTimeout(8000);
        conn.setReadTimeout(8000);
        int code = conn.getResponseCode();
        if (code >= 200 && code < 300) {
          lastContactAt = System.currentTimeMillis();
          lastContactStatus = "связь есть (" + code + ")";
          lastError = "";
          String body = readBody(conn);
          // An empty body means there is nothing to run; the contact fields above already record
          // that the service answered.
          if (body == null || body.isEmpty()) return;
          final List<String[]> cmds = parseCommands(body);
          if (!cmds.isEmpty()) {
            final List<String> shown = new ArrayList<>();
            // Each summary is the type followed by " : " and the first argument; for example
            // {"ban","someNick"} becomes "ban : someNick".
            for (String[] c : cmds) shown.add((c.length > 0 ? c[0] : "?") + (c.length > 1 ? " : " + c[1] : ""));
            lastCommands = shown;
            getLogger().info("N1cePay: выдача: " + cmds.size() + " команд");
            // cmds is not touched again on this thread after this point, so the main-thread task
            // uses it without a copy.
            getServer().getScheduler().runTask(this, () -> applyCommands(cmds));
          }
        } else {
          lastContactStatus = "ошибка получения (" + code + ")";
          lastError = "http " + code;
        }
      } finally {
        conn.disconnect();
      }
    } catch (Throwable t) {
      lastError = "нет связи: " + t.getMessage();
      getLogger().warning("N1cePay: ошибка опроса команд: " + (t != null ? t.getMessage() : "?"));
    }
  }

  /**
   * Reads the whole response into memory and decodes it as UTF-8. It throws when no input stream
   * can be opened, and every caller catches that.
   */
  private String readBody(HttpURLConnection conn) throws Exception {
    java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
    try (InputStream is = conn.getInputStream()) {
      byte[] buf = new byte[1024];
      int r;
      while ((r = is.read(buf)) > 0) bytes.write(buf, 0, r);
    }
    return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
  }

  /**
   * Extracts commands with three regexes instead of a JSON parser, so each object must match key
   * order and spacing exactly, for example {"type":"kick","nick":"someNick"}. Results are grouped
   * by kind (kick/ban, then exec, then title), not kept in body order. Each array starts with its
   * type, followed by the unescaped captures.
   */
  private List<String[]> parseCommands(String json) {
    final List<String[]> out = new ArrayList<>();
    try {
      // a JSON string value, escapes included
      final String str = "\"([^\"\\\\]*(?:\\\\.[^\"\\\\]*)*)\"";
      // Group 1 is kick or ban, and group 2 is the nick with its escapes still in place.
      java.util.regex.Matcher kickOrBan = java.util.regex.Pattern.compile(
          "\\{\"type\":\"(kick|ban)\",\"nick\":" + str + "\\}").matcher(json);
      while (kickOrBan.find()) out.add(new String[]{kickOrBan.group(1), unesc(kickOrBan.group(2))});
      java.util.regex.Matcher exec = java.util.regex.Pattern.compile(
          "\\{\"type\":\"exec\",\"command\":" + str + "\\}").matcher(json);
      while (exec.find()) out.add(new String[]{"exec", unesc(exec.group(1))});
      // Title objects carry two strings, nick then text, and must appear in that order.
      java.util.regex.Matcher title = java.util.regex.Pattern.compile(
          "\\{\"type\":\"title\",\"nick\":" + str + ",\"text\":" + str + "\\}").matcher(json);
      while (title.find()) out.add(new String[]{"title", unesc(title.group(1)), unesc(title.group(2))});
    } catch (Throwable ignored) {}
    return out;
  }

  /**
   * Shows the text as a title to the online player with exactly that name, fading in for 10 ticks,
   * staying 40 and fading out 10. Players who are offline are skipped. The getMethod probe throws
   * when the five-argument sendTitle is absent, and the text then goes out as a yellow chat
   * message instead.
   */
  private void sendTitleTo(String nick, String text) {
    try {
      Player p = Bukkit.getPlayerExact(nick);
      if (p == null) return;
      String t = text == null ? "" : text;
      try {
        p.getClass().getMethod("sendTitle", String.class, String.class, int.class, int.class, int.class);
        p.sendTitle(t, "", 10, 40, 10);
      } catch (Throwable noSend) {
        p.sendMessage("§e" + t);
      }
    } catch (Throwable ex) {
      getLogger().warning("N1cePay: title fail: " + ex.getMessage());
    }
  }

  /**
   * Runs on the main thread. The second slot holds the nick for kick, ban and title, but the whole
   * console command for exec, and entries where it is empty are skipped for every type. Unknown
   * types are ignored, and one command's failure is logged without stopping the rest.
   */
  private void applyCommands(List<String[]> cmds) {
    for (String[] c : cmds) {
      final String type = c.length > 0 ? c[0] : "";
      final String nick = c.length > 1 ? c[1] : "";
      if (nick.isEmpty()) continue;
      try {
        if (type.equals("title") && c.length >= 3) { sendTitleTo(c[1], c[2]); continue; }
        if (type.equals("exec")) {
          Bukkit.dispatchCommand(Bukkit.getConsoleSender(), nick);
          getLogger().info("N1cePay: выдача выполнена: " + nick);
          continue;
        }
        if (!type.equals("kick") && !type.equals("ban")) continue;
        final String reason = type.equals("ban") ? "Забанен владельцем через VelnoTec" : "Выгнан владельцем через VelnoTec";
        // Produces a console line such as "ban someNick <reason>". Its effect depends on whichever
        // kick or ban command the server has registered.
        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), type + " " + nick + " " + reason);
        getLogger().info("N1cePay: команда " + type + " для " + nick + " отправлена");
      } catch (Throwable ex) {
        getLogger().warning("N1cePay: не удалось выполнить " + type + " — " + ex.getMessage());
      }
    }
  }

  /**
   * Refuses players, so only non-player senders such as the console can change keys. While a
   * step-2 confirmation is pending, the first argument is read as the answer before normal
   * routing: a yes-like word closes the dialog and asks for the key, and anything else cancels.
   */
  @Override
  public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
    if (sender instanceof Player) {
      sender.sendMessage("§cN1cePay: эта команда доступна только из консоли сервера.");
      return true;
    }
    // With no arguments the subcommand defaults to help.
    String sub = args != null && args.length > 0 ? args[0].toLowerCase() : "help";

    if (setupAwait) {
      String arg = args != null && args.length > 0 ? args[0] : "";
      if (setupStep == 2) {
        String a = arg.toLowerCase();
        // Accepted answers are да, yes, y and 1, compared in lower case.
        if (!(a.equals("да") || a.equals("yes") || a.equals("y") || a.equals("1"))) {
          sender.sendMessage("§7[N1cePay] Отмена. Ключ остался без изменений.");
          setupAwait = false; setupStep = 0;
          return true;
        }
        setupAwait = false; setupStep = 0;
        sender.sendMessage("§e[N1cePay] Хорошо! Введите новый ключ магазина:");
        sender.sendMessage("§a /n1cepay setup <ключ>");
        return true;
      }
    }

    if (sub.equals("help")) {
      showHelp(sender);
      return true;
    }
    if (sub.equals("reload")) {
      // startTasks schedules timers only on the first start with a key. A changed interval
      // therefore does not alter timers that are already running.
      reloadSettings();
      startTasks();
      printLogo(sender);
      sender.sendMessage("§aПлагин успешно перезагружен.");
      sender.sendMessage("§cСпасибо за использование нашего сервиса ❤");
      return true;
    }
    if (sub.equals("setup")) {
      if (args != null && args.length >= 2) {
        // With a key argument the key is saved at once, with no dialog.
        applyShopKey(sender, String.valueOf(args[1]).trim());
        return true;
      }
      if (apiKey.isEmpty()) {
        sender.sendMessage("§e[N1cePay] Настройка плагина — шаг 1/2");
        sender.sendMessage("§7Вставьте ключ магазина:");
        sender.sendMessage("§8 Ключ находится в кабинете → Интеграции → Секретный ключ.");
        sender.sendMessage("§a Пример: /n1cepay setup <ключ>");
        // Step 1 only records that a prompt was shown; the key still has to come as /n1cepay setup
        // <key>.
        setupAwait = true; setupSender = sender; setupStep = 1;
      } else {
        // only a prefix of the key is shown, the console output ends up in the server log
        sender.sendMessage("§e[N1cePay] Ключ уже установлен: " + (apiKey.length() > 4 ? apiKey.substring(0, 4) + "…" : "****"));
        sender.sendMessage("§7Заменить его? Введите §a/n1cepay да§7 или §c/n1cepay нет§7.");
        setupAwait = true; setupSender = sender; setupStep = 2;
      }
      return true;
    }
    if (sub.equals("server")) {
      if (args != null && args.length >= 2) {
        applyServerKey(sender, String.valueOf(args[1]).trim());
        return true;
      }
      sender.sendMessage("§e[N1cePay] Ключ сервера — только если у магазина несколько серверов.");
      sender.sendMessage("§7Ключ сервера находится в кабинете → Сервера магазина → Ключ сервера.");
      sender.sendMessage("§a Пример: /n1cepay server <ключ>");
      return true;
    }
    if (sub.equals("status")) {
      sender.sendMessage("[N1cePay] Версия: " + getDescription().getVersion());
      // A non-empty serverKey means every request goes out under the server key.
      sender.sendMessage("[N1cePay] Тип подключения: " + (serverKey.isEmpty() ? "ключ магазина" : "ключ сервера"));
      sender.sendMessage("[N1cePay] Связь с сайтом: " + lastContactStatus + (lastContactAt > 0 ? " (последняя " + fmtTime(lastContactAt) + ")" : ""));
      if (!lastError.isEmpty()) sender.sendMessage("§c[N1cePay] Проблемы с соединением: " + lastError);
      else sender.sendMessage("§a[N1cePay] Проблем с соединением не обнаружено.");
      // Starts the hosting-location check, which runs at most once per hour.
      warnNonRU(sender);
      if (!lastCommands.isEmpty()) {
        sender.sendMessage("[N1cePay] Последние команды: ");
        for (String c : lastCommands) sender.sendMessage("[N1cePay]   -> " + c);
      } else sender.sendMessage("[N1cePay] Последние команды: пока нет");
      sender.sendMessage("[N1cePay] Для списка команд введите: /n1cepay help");
      return true;
    }
    sender.sendMessage("[N1cePay] Неизвестная команда. Введите /n1cepay help.");
    return true;
  }

  /**
   * Logs the ASCII logo together with the active base address and interval, once at enable.
   */
  private void printBanner() {
    String[] logo = new String[]{
        "    _   __________    ____  __  ______ ",
        "   / | / / ____/ /   / __ \\/ / / / __ \\",
        "  /  |/ / /   / /   / / / / / / / / /",
        " / /|  / /___/ /___/ /_/ / /_/ / /_/ /",
        "/_/ |_/\\____/_____/\\____/\\____/_____/"
    };
    for (String ln : logo) getLogger().info(ln);
    getLogger().info("============================================");
    getLogger().info("  VelnoTec — плагин успешно включён!");
    getLogger().info("  Версия: " + getDescription().getVersion());
    getLogger().info("  Сервер: " + serverUrl + " | интервал: " + intervalSeconds + " с");
    getLogger().info("============================================");
  }

  /**
   * Trims and saves the key, then reloads the fields so useKey sees it immediately, and clears any
   * pending dialog. Timers are not started here, which is why the sender is told to reload.
   */
  private void applyShopKey(CommandSender sender, String key) {
    if (key == null || key.trim().isEmpty()) {
      sender.sendMessage("§c[N1cePay] Ключ не может быть пустым.");
      return;
    }
    getConfig().set("api-key", key.trim());
    saveConfig();
    reloadSettings();
    setupAwait = false;
    setupStep = 0;
    sender.sendMessage("§a[N1cePay] Ключ магазина установлен.");
    sender.sendMessage("§7 Выполните /n1cepay reload, чтобы плагин начал работать.");
  }

  /**
   * Works like applyShopKey but for server-key, which then takes precedence in every endpoint
   * path. It leaves the setup dialog state unchanged.
   */
  private void applyServerKey(CommandSender sender, String key) {
    if (key == null || key.trim().isEmpty()) {
      sender.sendMessage("§c[N1cePay] Ключ не может быть пустым.");
      return;
    }
    getConfig().set("server-key", key.trim());
    saveConfig();
    reloadSettings();
    sender.sendMessage("§a[N1cePay] Ключ сервера установлен.");
    sender.sendMessage("§7 Выполните /n1cepay reload, чтобы применить.");
  }

  /**
   * Time of the last location check; zero lets the first status call run it.
   */
  private long lastNonRUAt = 0;

  /**
   * Asks a public IP-info endpoint for the host's country code on an async thread. If the code is
   * known and not RU, a warning is sent back to the sender through a main-thread task. The
   * timestamp is set before the request, so even a failed lookup blocks retries for 60 × 60000 ms,
   * one hour.
   */
  private void warnNonRU(CommandSender sender) {
    final long now = System.currentTimeMillis();
    if (now - lastNonRUAt < 60L * 60000L) return;
    lastNonRUAt = now;
    getServer().getScheduler().runTaskAsynchronously(this, () -> {
      try {
        HttpURLConnection c = (HttpURLConnection) new URL("https://ipinfo.io/json").openConnection();
        c.setConnectTimeout(5000);
        c.setReadTimeout(5000);
        c.setRequestProperty("Accept", "application/json");
        int code = c.getResponseCode();
        String body = "";
        // A non-2xx answer leaves the body empty, so no country is found and nothing is shown.
        if (code >= 200 && code < 300) body = readBody(c);
        c.disconnect();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"country\"\\s*:\\s*\"([^\"]*)\"").matcher(body == null ? "" : body);
        String country = m.find() ? m.group(1).toUpperCase() : "";
        if (!country.isEmpty() && !country.equals("RU")) {
          getServer().getScheduler().runTask(this, () -> sender.sendMessage("§e[N1cePay] Внимание: IP вашего хостинга находится вне РФ ("
              + country + "). С соединением могут возникать проблемы из-за коллокации хостинг-провайдера."));
        }
      } catch (Throwable ignored) {
      }
    });
  }

  /**
   * Sends the same ASCII logo that printBanner logs, but to a command sender.
   */
  private void printLogo(CommandSender sender) {
    String[] logo = new String[]{
        "    _   __________    ____  __  ______ ",
        "   / | / / ____/ /   / __ \\/ / / / __ \\",
        "  /  |/ / /   / /   / / / / / / / / /",
        " / /|  / /___/ /___/ /_/ / /_/ / /_/ /",
        "/_/ |_/\\____/_____/\\____/\\____/_____/"
    };
    for (String ln : logo) sender.sendMessage(ln);
  }

  /**
   * Lists the subcommands routed in onCommand, so it has to change whenever that routing does.
   */
  private void showHelp(CommandSender sender) {
    printLogo(sender);
    sender.sendMessage("§eN1cePay v" + getDescription().getVersion() + " — плагин подключения Minecraft-сервера к VelnoTec.");
    sender.sendMessage("§aVelnoTec — автодонат для Minecraft: мониторинг, автовыдача и модерация.");
    sender.sendMessage("§7Доступные команды:");
    sender.sendMessage("§a/n1cepay setup§f - Настройка плагина");
    sender.sendMessage("§a/n1cepay status§f - Посмотреть статус подключения/выдачи");
    sender.sendMessage("§a/n1cepay server§f - Настройка ключа сервера");
    sender.sendMessage("§a/n1cepay reload§f - Перезагрузить плагин");
    sender.sendMessage("§a/n1cepay help§f - Показать эту помощь");
  }

  /**
   * Backslashes are escaped first so the ones added for quotes and newlines are not doubled; for
   * example a"b becomes a\"b. Other control characters pass through unchanged.
   */
  private static String esc(String s) {
    if (s == null) return "";
    return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
  }

  private static String unesc(String s) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '\\' && i + 1 < s.length()) {
        c = s.charAt(++i);
        if (c == 'u' && i + 4 < s.length()) { c = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16); i += 4; }
        else if (c == 'n') c = '\n';
        else if (c == 'r') c = '\r';
        else if (c == 't') c = '\t';
        else if (c == 'b') c = '\b';
        else if (c == 'f') c = '\f';
      }
      sb.append(c);
    }
    return sb.toString();
  }
}
