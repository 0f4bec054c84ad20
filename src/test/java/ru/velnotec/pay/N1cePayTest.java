/*
 * Loads the plug-in's compiled classes into a MinecraftServer whose tick loop runs on its own
 * thread, then drives it by typing console lines and waiting for expected text in the captured
 * output. The cloud tests first start a Cloud on a free port and point config.yml at it, then
 * check the cloud's log for snapshots and queue commands for the plug-in to carry out. start must
 * come before any console line. stop runs after every test: it types "stop" and joins that thread
 * before stopping the cloud. Output is searched only from a mark, so text printed earlier never
 * satisfies a later wait.
 */
package ru.velnotec.pay;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Cloud;
import standin.MinecraftServer;

/** The plug-in from target/classes, run inside the server stand-in as its main runs it. */
class N1cePayTest {
  /**
   * A fresh data root per test, so config.yml is absent unless a test writes it before start.
   */
  @TempDir File dir;
  /**
   * Everything the server prints, read by await while the server thread keeps writing to it.
   */
  private final ByteArrayOutputStream log = new ByteArrayOutputStream();
  private MinecraftServer server;
  private Thread mainThread;
  private final ByteArrayOutputStream cloudLog = new ByteArrayOutputStream();
  private Cloud cloud;

  private void start(String... players) throws Exception {
    server = new MinecraftServer(dir, new PrintStream(log, true, "UTF-8"), players);
    server.start(new File("target/classes"));
    // MinecraftServer.run loops until "stop"; console lines are queued as tasks there, so commands
    // run on this thread, not the test's.
    mainThread = new Thread(server::run);
    mainThread.start();
  }

  @AfterEach
  void stop() throws Exception {
    // "stop" is itself a queued task: on its tick it ends the loop and disables the plug-in, and
    // join gives it up to 5 s to do so.
    server.console("stop");
    mainThread.join(5000);
    if (cloud != null) cloud.stop();
  }

  /** Starts the cloud stand-in on a free port, knowing SHOPKEY and SRVKEY, and the server pointed at it. */
  private void startWithCloud(String latestVersion, String config, String... players) throws Exception {
    // Port 0 lets the system choose a free port, read back through cloud.port(); only SHOPKEY and
    // SRVKEY are known keys, and any other key gets 404.
    cloud = new Cloud(new PrintStream(cloudLog, true, "UTF-8"), 0, latestVersion, "SHOPKEY", "SRVKEY");
    // Written before start so the plug-in sees the cloud's address when it enables.
    writeConfig("server-url: http://127.0.0.1:" + cloud.port() + "\n" + config);
    start(players);
  }

  private File config() { return new File(dir, "plugins/N1cePay/config.yml"); }

  private void writeConfig(String yaml) throws Exception {
    config().getParentFile().mkdirs();
    Files.write(config().toPath(), yaml.getBytes(UTF_8));
  }

  private String readConfig() throws Exception { return new String(Files.readAllBytes(config().toPath()), UTF_8); }

  /** Types a console line and waits for the text to appear in what the server prints after it. */
  private String run(String line, String expected) throws Exception {
    // The mark is taken before the line is typed: with 120 characters already logged, only text
    // from index 120 on can match.
    int mark = text(log).length();
    server.console(line);
    return await(log, mark, expected);
  }

  static String text(ByteArrayOutputStream out) { return new String(out.toByteArray(), UTF_8); }

  static String await(ByteArrayOutputStream out, int mark, String expected) throws Exception {
    // Polls every 50 ms for up to 15 s, decoding the whole buffer each time.
    for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(50)) {
      String after = text(out).substring(mark);
      if (after.contains(expected)) return after;
    }
    // fail throws, so nothing is returned; its generic return type only lets the method compile.
    return fail("no \"" + expected + "\" in:\n" + text(out).substring(mark));
  }

  @Test
  void enablingWithoutKeyWritesDefaultConfigAndWarns() throws Exception {
    start();
    // No file existed, so the plug-in writes its defaults before warning.
    await(log, 0, "api-key не задан в config.yml");
    String config = readConfig();
    assertTrue(config.contains("api-key: ''") && config.contains("server-key: ''") && config.contains("interval-seconds: 60"), config);
  }

  @Test
  void enablingDropsServerIdAndAddsServerKey() throws Exception {
    // A file with server-id and no server-key; after enabling, server-id must be gone and
    // server-key and privilege-groups added.
    writeConfig("api-key: ''\nserver-id: 7\n");
    start();
    await(log, 0, "api-key не задан");
    String config = readConfig();
    assertTrue(config.contains("server-key: ''") && config.contains("privilege-groups:"), config);
    assertFalse(config.contains("server-id"), config);
  }

  @Test
  void help() throws Exception {
    start();
    // Sent once without and once with the slash, which dispatchCommand strips.
    run("n1cepay", "Доступные команды");
    assertTrue(run("/n1cepay help", "/n1cepay reload - Перезагрузить плагин").contains("N1cePay v1.0"));
  }

  @Test
  void setup() throws Exception {
    start();
    run("n1cepay setup", "шаг 1/2");
    // The trailing space makes split(" ", -1) keep an empty argument, so setup gets the key ""
    // rather than no key.
    run("n1cepay setup ", "Ключ не может быть пустым");
    run("n1cepay setup SHOPKEY1", "Ключ магазина установлен");
    assertTrue(readConfig().contains("api-key: SHOPKEY1"));
    run("n1cepay setup", "Ключ уже установлен: SHOP…");
    // Answers the replace question from the previous line; declining keeps SHOPKEY1.
    run("n1cepay нет", "Отмена. Ключ остался без изменений.");
    run("n1cepay setup", "Заменить его?");
    run("n1cepay да", "Введите новый ключ магазина");
    // Agreeing only asks for a new key, so the file still holds the old one.
    assertTrue(readConfig().contains("api-key: SHOPKEY1"));
  }

  @Test
  void server() throws Exception {
    start();
    run("n1cepay server", "Пример: /n1cepay server <ключ>");
    run("n1cepay server SRVKEY1", "Ключ сервера установлен");
    assertTrue(readConfig().contains("server-key: SRVKEY1"));
    run("n1cepay status", "Тип подключения: ключ сервера");
  }

  @Test
  void reloadRereadsConfig() throws Exception {
    start();
    // Changed behind the running plug-in; only the reload can make status show the server key.
    writeConfig("api-key: ''\nserver-key: SRVKEY2\n");
    run("n1cepay reload", "Плагин успешно перезагружен.");
    run("n1cepay status", "Тип подключения: ключ сервера");
  }

  @Test
  void status() throws Exception {
    start();
    String out = run("n1cepay status", "Для списка команд введите: /n1cepay help");
    assertTrue(out.contains("Версия: 1.0") && out.contains("Тип подключения: ключ магазина") && out.contains("Связь с сайтом: не было связи")
        && out.contains("Проблем с соединением не обнаружено") && out.contains("Последние команды: пока нет"), out);
  }

  @Test
  void unknownSubcommand() throws Exception {
    start();
    run("n1cepay deposit", "Неизвестная команда. Введите /n1cepay help.");
  }

  @Test
  void playerIsRefused() throws Exception {
    // The spec is name:play-ticks:permissions, so Steve has 0 ticks and group.admin.
    start("Steve:0:group.admin");
    // Dispatched straight as the player on the test thread; his replies are printed as "Steve
    // sees: ...".
    server.dispatchCommand(server.getPlayerExact("Steve"), "n1cepay setup KEY");
    await(log, 0, "Steve sees: N1cePay: эта команда доступна только из консоли сервера.");
    // The default config was written on enable, and the refused key must not be in it.
    assertFalse(readConfig().contains("KEY"));
  }

  @Test
  void snapshotGoesUnderApiKey() throws Exception {
    // Steve's 72000 ticks and Alex's 3600 become playtime 3600 and 180, a division by 20. Alex
    // holds no group, so he gets default-privilege, and maxPlayers 20 is fixed by MinecraftServer.
    startWithCloud("1.0", "api-key: SHOPKEY\ndefault-privilege: игрок\n", "Steve:72000:group.vip,group.mod", "Alex:3600");
    await(cloudLog, 0, "Snapshot under SHOPKEY: {\"online\":2,\"maxPlayers\":20,\"players\":[{\"nickname\":\"Steve\",\"privilege\":\"mod\","
        + "\"playtime\":3600},{\"nickname\":\"Alex\",\"privilege\":\"игрок\",\"playtime\":180}]}");
    assertTrue(run("n1cepay status", "help").contains("Связь с сайтом: связь есть (200)"));
    // The cloud names 1.0 as latest, the same version status reports, so no update notice may
    // appear.
    assertFalse(text(log).contains("Вышло новое обновление"), "the cloud's version is the plug-in's own");
  }

  @Test
  void snapshotGoesUnderServerKeyWhenSet() throws Exception {
    startWithCloud("1.0", "api-key: SHOPKEY\nserver-key: SRVKEY\n");
    // With server-key set, the snapshot is posted under SRVKEY, not SHOPKEY.
    await(cloudLog, 0, "Snapshot under SRVKEY: {\"online\":0,");
  }

  @Test
  void updateNoticeWhenCloudHasNewerVersion() throws Exception {
    startWithCloud("1.0.1", "api-key: SHOPKEY\n");
    await(log, 0, "Вышло новое обновление плагина");
  }

  @Test
  void unknownKeyIsReported() throws Exception {
    startWithCloud("1.0", "api-key: WRONGKEY\n");
    await(log, 0, "магазин с таким ключом не найден (404)");
    String out = run("n1cepay status", "help");
    assertTrue(out.contains("Связь с сайтом: ключ не найден (404)") && out.contains("Проблемы с соединением: магазин с таким ключом не найден"), out);
    // Once the cloud is down the polls fail, and status must count that as a problem.
    cloud.stop();
    await(log, 0, "ошибка опроса команд");
    assertTrue(run("n1cepay status", "help").contains("Проблемы с соединением: нет связи"), "an unreachable cloud is a problem");
  }

  @Test
  void queuedCommandsAreCarriedOutOnce() throws Exception {
    startWithCloud("1.0", "api-key: SHOPKEY\n", "Steve", "Alex", "Bob");
    // Queued at the cloud's console; the plug-in fetches them on its next poll, which also empties
    // the queue.
    for (String c : new String[]{"kick Steve", "ban Alex", "exec say hi", "title Bob Привет"}) cloud.console(c);
    await(log, 0, "Bob sees the title: Привет");
    String out = run("n1cepay status", "help");
    assertTrue(out.contains("-> kick : Steve") && out.contains("-> ban : Alex") && out.contains("-> exec : say hi") && out.contains("-> title : Bob"), out);
    // Quotes and a backslash check that the JSON escaping survives the trip to the console.
    cloud.console("exec say \"привет\" C:\\dir");
    await(log, 0, "Ran at the console: say \"привет\" C:\\dir");
    // One x and 600 ж, 601 characters in all, to check that a long non-ASCII title arrives whole.
    String longText = "x" + new String(new char[600]).replace('\0', 'ж');
    cloud.console("title Bob " + longText);
    await(log, 0, "Bob sees the title: " + longText);
    for (String done : new String[]{"kick Steve (left the game)", "ban Alex (left the game)", "Ran at the console: say hi", "Bob sees the title: Привет"}) {
      // The first and last index agree only when the line occurs once, so no command from the
      // first batch ran again on a later poll.
      assertTrue(text(log).indexOf(done) >= 0 && text(log).indexOf(done) == text(log).lastIndexOf(done), done);
    }
  }

  @Test
  void reloadAfterSetupStartsSendingOnce() throws Exception {
    // Only the cloud URL, so enabling finds no api-key.
    startWithCloud("1.0", "");
    await(log, 0, "api-key не задан");
    run("n1cepay setup SHOPKEY", "Ключ магазина установлен");
    // Queued before the reloads; it must still be run, and only once.
    cloud.console("exec say hi");
    run("n1cepay reload", "Плагин успешно перезагружен");
    run("n1cepay reload", "Плагин успешно перезагружен");
    await(cloudLog, 0, "Snapshot under SHOPKEY");
    await(log, 0, "Ran at the console: say hi");
    // The connect message is printed once, so the two reloads did not start the polling tasks
    // twice.
    assertTrue(text(log).indexOf("подключён к") == text(log).lastIndexOf("подключён к"), "tasks started twice");
  }
}
