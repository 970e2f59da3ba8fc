/*
 * Drives TutorialIsland through its start, loop and stop calls on small JSON-described game worlds
 * and checks the lines it prints. Each world is handed to UbApi before a script is built.
 * System.out is swapped for a buffer around every test, and each loop's output is read and then
 * cleared. The tests cover login waits, character setup, dialogue rules, walking, doors, combat,
 * banking, spells, retries and stage bands, keyed by stage values in varp 281.
 */
package fresh.tutorial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ub.api.UbApi;
import ub.api.UbRuntime;
import ub.host.GameWorld;

/** Runs TutorialIsland as the host does, on small stand-in worlds, and reads what it sent. */
class TutorialIslandTest {
  /**
   * Collects everything printed to System.out during a test; every host and game action shows up
   * here as a line, and the assertions read it as text.
   */
  private final ByteArrayOutputStream out = new ByteArrayOutputStream();
  private PrintStream console;

  @BeforeEach
  void capture() {
    console = System.out;
    // Autoflush makes each println reach the buffer at once, so out.toString() sees it straight
    // after the call.
    System.setOut(new PrintStream(out, true));
  }

  @AfterEach
  void release() {
    // Puts the real stream back so output from later tests is not captured here.
    System.setOut(console);
  }

  private static String tile(int x, int y) {
    return "{\"x\": " + x + ", \"y\": " + y + ", \"plane\": 0}";
  }

  /** A logged-in world at the stage, the player at (3100, 3100), with more fields. */
  private TutorialIsland start(int stage, String fields, String name) {
    // Builds the world JSON, adding a comma and the extra fields only when there are any; e.g.
    // start(40, "\"loggedIn\": false") gives {"varps": {"281": 40}, "player": {...}, "loggedIn":
    // false}.
    UbApi.host(GameWorld.of("{\"varps\": {\"281\": " + stage + "}, \"player\": " + tile(3100, 3100)
        + (fields.isEmpty() ? "" : ", " + fields) + "}"), new UbRuntime());
    return script(name);
  }

  private TutorialIsland start(int stage, String fields) {
    return start(stage, fields, "Sealion");
  }

  // A new script on the world already handed to UbApi.
  private TutorialIsland script(String name) {
    TutorialIsland script = new TutorialIsland();
    // The name is fed through the first choice's change handler before onStart runs.
    script.choices().get(0).onChange().accept(name);
    script.onStart();
    // Drops the startup lines (flags, walker settings) so a later loop() returns only what the
    // loop itself printed.
    out.reset();
    return script;
  }

  private String loop(TutorialIsland script) {
    script.onLoop();
    // Only the text printed during this one onLoop call; the reset below leaves the buffer empty
    // for the next call.
    String sent = out.toString();
    out.reset();
    return sent;
  }

  private static String npc(int index, int id, int x, int y, String actions, String more) {
    // The more argument is raw JSON placed after the actions array, so it must begin with a comma,
    // e.g. ", \"interacting\": \"other\"".
    return "{\"index\": " + index + ", \"id\": " + id + ", \"tile\": " + tile(x, y) + ", \"actions\": [\""
        + actions + "\"]" + more + "}";
  }

  private static String object(int id, String name, int x, int y, String action) {
    return "{\"id\": " + id + ", \"name\": \"" + name + "\", \"tile\": " + tile(x, y) + ", \"actions\": [\""
        + action + "\"]}";
  }

  private static String widgets(String... ids) {
    // Yields a bare field with no outer braces, so it can be passed as the fields argument of
    // start.
    return "\"widgets\": [" + String.join(", ", ids) + "]";
  }

  private static String widget(int id, String action) {
    // A null action leaves out the actions key entirely.
    return "{\"id\": " + id + (action == null ? "" : ", \"actions\": [\"" + action + "\"]") + "}";
  }

  @Test
  void startSetsHostAndClientStateAndStopRestoresTheWalker() {
    // An empty world with no varps, enough to check only what onStart and onStop print.
    UbApi.host(GameWorld.of("{}"), new UbRuntime());
    TutorialIsland script = new TutorialIsland();
    script.onStart();
    String started = out.toString();
    assertTrue(started.contains("[host] flag hideRoofs=true"));
    assertTrue(started.contains("[host] flag disableSounds=true"));
    assertTrue(started.contains("[game] varbit 12378=1"));
    assertTrue(started.contains("[host] walker allowedObstacleIds=[9398, 9709"));
    out.reset();
    script.onStop();
    // Stopping clears the walker's obstacle list and logs a finish event.
    assertTrue(out.toString().contains("[host] walker allowedObstacleIds=null"));
    assertTrue(out.toString().contains("event=finish"));
  }

  @Test
  void waitsForLoginWithoutSendingAnything() {
    TutorialIsland script = start(40, "\"loggedIn\": false");
    script.onLoop();
    assertEquals("Waiting for login", script.status());
    assertFalse(out.toString().contains("[game]"));
    // The second call also sends nothing and returns 800.
    assertEquals(800, script.onLoop());
  }

  @Test
  void choosesTheFullTutorial() {
    String sent = loop(start(0, widgets(widget(60882946, null), widget(60882949, null))));
    assertTrue(sent.contains("[game] menu WIDGET_TYPE_1 option=Select target= widget=60882949"));
  }

  @Test
  void clicksThePlannedAppearanceThenConfirms() {
    TutorialIsland script = start(0, widgets(widget(44498948, null), widget(44498960, null),
        widget(44498968, null), widget(44498980, null), widget(44498991, null), widget(44498995, null),
        widget(44498999, null), widget(44499018, "Confirm")));
    String sent = loop(script);
    // Each loop must send a Select on one of the 44498xxx widgets until a Confirm appears; the cap
    // of 12 loops stops the test from spinning if Confirm never comes. (?s) lets the pattern span
    // several printed lines.
    for (int loops = 0; !sent.contains("option=Confirm") && loops < 12; loops++) {
      assertTrue(sent.matches("(?s).*\\[game] menu WIDGET_TYPE_1 option=Select target= widget=44498\\d{3} .*"));
      sent = loop(script);
    }
    assertTrue(sent.contains("[game] menu CC_OP option=Confirm target= widget=44499018"));
  }

  @Test
  void typesAndLooksUpTheChosenDisplayNameButNeverARefusedOne() throws InterruptedException {
    String screen = widgets(widget(36569090, null), widget(36569095, "Enter name"),
        widget(36569106, "Look up name"));
    TutorialIsland script = start(0, screen);
    assertTrue(loop(script).contains("option=Enter name target= widget=36569095"));
    // The steps are spaced 300 ms apart in wall time: click Enter name, then write the name into
    // varc 436, then click Look up name.
    Thread.sleep(300);
    loop(script);
    assertEquals("Sealion", UbApi.client().getVarcStrValue(436));
    Thread.sleep(300);
    assertTrue(loop(script).contains("option=Look up name target= widget=36569106"));

    // A fresh world and script with the longer name; after three spaced loops varc 436 is still
    // null, so that name is never typed.
    script = start(0, screen, "Sealion the Great");
    for (int i = 0; i < 3; i++) {
      loop(script);
      Thread.sleep(300);
    }
    assertNull(UbApi.client().getVarcStrValue(436));
  }

  @Test
  void continuesAndChoosesDialogueButNeverAnIronOption() {
    assertTrue(loop(start(10, "\"dialogue\": {\"text\": \"Click here to continue\", \"canContinue\": true}"))
        .contains("[game] continue dialogue"));
    assertTrue(loop(start(0, "\"dialogue\": {\"options\": [\"I've played before.\", \"I am brand new!\"]}"))
        .contains("[game] choose option 'I am brand new!'"));
    // At stage 620 an Iron Man offer makes the script send nothing and report the stage in its
    // status.
    TutorialIsland script = start(620, "\"dialogue\": {\"options\": [\"Yes. Make me an Iron Man.\", \"Tell me more.\"]}");
    assertFalse(loop(script).contains("[game]"));
    assertEquals("Waiting: unexpected dialogue at stage 620", script.status());
  }

  @Test
  void talksToNearInstructorsWalksToFarOnesAndOpensDoors() {
    assertTrue(loop(start(0, "\"npcs\": [" + npc(1, 3308, 3102, 3100, "Talk-to", "") + "]"))
        .contains("[game] npc id=3308 index=1 tile=(3102, 3100, 0) option=Talk-to"));
    assertTrue(loop(start(0, "\"npcs\": [" + npc(1, 3308, 3120, 3100, "Talk-to", "") + "]"))
        .contains("[game] walk to (3120, 3100, 0)"));
    StringBuilder wall = new StringBuilder();
    // Builds a wall along x=3102 from y=3080 to 3120, leaving y=3100 open for the door, so the NPC
    // at x=3104 can only be reached through that door.
    for (int y = 3080; y <= 3120; y++) if (y != 3100) wall.append(wall.length() == 0 ? "" : ", ").append(tile(3102, y));
    assertTrue(loop(start(0, "\"npcs\": [" + npc(1, 3308, 3104, 3100, "Talk-to", "") + "], \"walls\": [" + wall
        + "], \"objects\": [" + object(9398, "Door", 3102, 3100, "Open") + "]"))
        .contains("[game] object id=9398 tile=(3102, 3100, 0) option=Open"));
  }

  @Test
  void opensTheSettingsTab() {
    // The sent option is the lowercase "settings", though the widget offers "Settings".
    assertTrue(loop(start(3, widgets(widget(35913780, "Settings"))))
        .contains("[game] menu CC_OP option=settings target= widget=35913780"));
  }

  @Test
  void fishesLightsAFireAndCooksShrimp() {
    assertTrue(loop(start(40, "\"npcs\": [" + npc(2, 3317, 3101, 3097, "Net", "") + "]"))
        .contains("[game] npc id=3317 index=2 tile=(3101, 3097, 0) option=Net"));
    assertTrue(loop(start(80, "\"inventory\": [2514, 2511, 590]")).contains("[game] use item 590 on item 2511"));
    assertTrue(loop(start(90, "\"inventory\": [2514], \"objects\": [" + object(26185, "Fire", 3102, 3100, "Light")
        + "]")).contains("[game] use item 2514 on object id=26185"));
  }

  @Test
  void minesTinAndSmithsTheDagger() {
    assertTrue(loop(start(300, "\"objects\": [" + object(10080, "Rocks", 3101, 3101, "Mine") + "]"))
        .contains("[game] object id=10080 tile=(3101, 3101, 0) option=Mine"));
    assertTrue(loop(start(340, widgets(widget(20447241, null)))).contains("widget=20447241"));
  }

  @Test
  void attacksAFreeRatAndLetsAFightGoOn() {
    String rat = npc(5, 3313, 3105, 9518, "Attack", "");
    String pen = "\"player\": " + tile(3103, 9518) + ", \"npcs\": [";
    // The rat at index 4 is already interacting with someone else, so the script attacks the free
    // rat at index 5.
    assertTrue(loop(start(440, pen + npc(4, 3314, 3104, 9518, "Attack", ", \"interacting\": \"other\"") + ", " + rat + "]"))
        .contains("[game] npc id=3313 index=5 tile=(3105, 9518, 0) option=Attack"));
    // The rat is fighting the player and is the target, so the script sends nothing and waits.
    TutorialIsland script = start(440, pen + npc(5, 3313, 3105, 9518, "Attack", ", \"interacting\": \"player\"")
        + "], \"target\": 5");
    assertFalse(loop(script).contains("[game]"));
    assertEquals("Fighting tutorial rat", script.status());
  }

  @Test
  void usesTheBankBoothThenClosesTheBank() {
    // A booth two tiles north of the player is used directly.
    assertTrue(loop(start(510, "\"player\": " + tile(3121, 3121) + ", \"objects\": ["
        + object(10083, "Bank booth", 3121, 3123, "Use") + "]")).contains("[game] object id=10083"));
    assertTrue(loop(start(520, "\"bankOpen\": true")).contains("[game] close bank"));
  }

  @Test
  void selectsWindStrikeCastsItOnTheChickenAndTeleportsHome() {
    // The first loop only selects the spell widget; the client stays in its selected state.
    loop(start(650, "\"npcs\": [" + npc(7, 3316, 3103, 3100, "Attack", "") + "], " + widgets(widget(14286859, null))));
    assertTrue(UbApi.client().isWidgetSelected());
    // A new script on the same world, without a new start, so the earlier selection is still in
    // place; it casts on the chicken and clears the selection.
    assertTrue(loop(script("Sealion")).contains("[game] menu WIDGET_TARGET_ON_NPC option=Cast target=Wind Strike -> Chicken spell=14286859 npc id=3316"));
    assertFalse(UbApi.client().isWidgetSelected());
    assertTrue(loop(start(680, widgets(widget(14286854, null))))
        .contains("[game] menu CC_OP option=Cast target=Lumbridge Home Teleport widget=14286854"));
  }

  @Test
  void stopsWhenTheTutorialIsComplete() {
    TutorialIsland script = start(1000, "");
    // Stage 1000 ends the script: onLoop returns -1.
    assertEquals(-1, script.onLoop());
    assertEquals("Tutorial complete", script.status());
  }

  @Test
  void sendsTheSameStepOnlyAfterItsRetryTime() throws InterruptedException {
    TutorialIsland script = start(0, "\"npcs\": [" + npc(1, 3308, 3102, 3100, "Talk-to", "") + "]");
    assertTrue(loop(script).contains("option=Talk-to"));
    Thread.sleep(300);
    // 300 ms after the Talk-to, the same step is not sent again and the loop returns 400.
    assertEquals(400, script.onLoop());
    assertFalse(out.toString().contains("[game]"));
  }

  @Test
  void prefersTheObjectAtTheHintArrowAndReportsAnUnmappedObjectOnce() {
    // The player stands at (3100, 3100): the rock at x=3101 is 1 tile away, the one at x=3105 is
    // 5, yet the one a tile from the hint point at (3105, 3101) is chosen.
    assertTrue(loop(start(300, "\"hintPoint\": " + tile(3105, 3101) + ", \"objects\": ["
        + object(10080, "Rocks", 3101, 3100, "Mine") + ", " + object(10080, "Rocks", 3105, 3100, "Mine") + "]"))
        .contains("[game] object id=10080 tile=(3105, 3100, 0) option=Mine"));
    TutorialIsland script = start(610, "\"objects\": [" + object(9999, "Chapel exit", 3103, 3103, "Open") + "]");
    assertTrue(loop(script).contains("Tutorial unmapped object role=Chapel exit id=9999"));
    // The unmapped object is reported on the first loop only.
    assertFalse(loop(script).contains("unmapped"));
  }

  @Test
  void choosesDialogueOptionsByStageBand() {
    // Each row holds a stage, the offered options as JSON, and the option expected to be chosen,
    // or null when no choice is expected.
    String[][] cases = {
        {"230", "\"Cancel\"", "'Cancel'"},
        {"525", "\"Continue\", \"Cancel\"", "'Continue'"},
        {"630", "\"Yes.\", \"No, I'm not planning to do that.\"", "'No, I'm not planning to do that.'"},
        {"671", "\"Yes, I'd like to go to the mainland\"", "'Yes, I'd like to go to the mainland'"},
        {"300", "\"Yes.\"", null}};
    for (String[] band : cases) {
      String sent = loop(start(Integer.parseInt(band[0]), "\"dialogue\": {\"options\": [" + band[1] + "]}"));
      // For a null row the expected boolean is false; the stage is the failure message, naming the
      // failing row.
      assertEquals(band[2] != null, sent.contains("[game] choose option " + band[2]), band[0]);
    }
  }
}
