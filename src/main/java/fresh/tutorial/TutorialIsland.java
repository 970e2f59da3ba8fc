/*
 * Works through a tutorial as a polled state machine. Each onLoop call runs step, which reads game
 * setting varp 281 as the stage and issues at most one small action for it: talking, walking,
 * opening a tab, using an object or item, fighting or casting. Account setup screens and open
 * dialogues are handled before the stage table. Most actions pass through action, whose throttle
 * state (actionKey, actionAt) is shared by every helper and cleared whenever the stage changes.
 * onStart must run first so timing, appearance and walker settings exist, and onStop undoes the
 * walker settings. Each loop returns a delay in milliseconds, or -1 once the tutorial is complete
 * or a stage has stalled.
 */
package fresh.tutorial;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import net.runelite.api.Actor;
import net.runelite.api.ChatMessageType;
import net.runelite.api.Client;
import net.runelite.api.MessageNode;
import net.runelite.api.NPC;
import net.runelite.api.Player;
import net.runelite.api.TileObject;
import net.runelite.api.coords.WorldPoint;

import ub.api.Bank;
import ub.api.Dialogues;
import ub.api.Equipment;
import ub.api.GameObjects;
import ub.api.GameSettings;
import ub.api.Inventory;
import ub.api.Keyboard;
import ub.api.Magic;
import ub.api.Npcs;
import ub.api.Players;
import ub.api.UbApi;
import ub.api.Walking;
import ub.api.Widgets;
import ub.api.nav.DoorHandler;
import ub.api.walking.LocalPathFinder;
import ub.api.walking.Reach;
import ub.log.UbLog;
import ub.script.UbChoice;
import ub.script.UbScript;

public final class TutorialIsland implements UbScript {
  /**
   * Set by the Display name choice callback. It stays empty when the field is left blank, and
   * chooseName then generates a name.
   */
  private volatile String displayName = "";
  private String status = "Starting";
  /**
   * Key of the last action whose step reported success. An empty key means no action has been
   * issued since the stage last changed.
   */
  private String actionKey = "";
  /**
   * Last stage seen. It is -1 before the first loop and while logged out, so the first stage read
   * after login always counts as a change.
   */
  private int previous = -1;
  // 0 focus name field, 1 type name, 2 look up name, 3 pick a suggested name.
  private int namePhase;
  /**
   * All are System.nanoTime readings. For dialogueAt, teleportAt, namePhaseAt and fireAttemptAt, 0
   * means unset.
   */
  private long stageStarted, actionAt, dialogueAt, teleportAt, namePhaseAt, fireAttemptAt;
  /**
   * optionsSince marks when the current option menu was first seen. Both are 0 while no menu is
   * open.
   */
  private long optionsSince, optionsStallLoggedAt;
  private String loggedOptions = "";
  /**
   * doorBranchSince is when door handling began on doorBranchTile. doorFallbackUntil ends the
   * plain-walk window, with 0 meaning none.
   */
  private long doorBranchSince, doorFallbackUntil;
  private WorldPoint doorBranchTile;
  private String lastLogged = "";
  /**
   * ratTarget is the last rat attacked. ratAttempts counts consecutive successful attack orders
   * against ratAttemptIndex. ratCanvasRecovery switches attacks to canvas interaction until stage
   * 470 or the next start.
   */
  private NPC ratTarget;
  private int lastCombatMessage = -1, ratAttempts, ratAttemptIndex = -1;
  private boolean ratCanvasRecovery;
  private TutorialTiming timing;

  // Only created when -Dub.tutorial.lagDiagnostics=true is set.
  private TutorialLagMonitor lagMonitor;
  private TutorialAppearance appearance;

  private void startLagMonitor() {
    if (!Boolean.getBoolean("ub.tutorial.lagDiagnostics")) return;
    // Each diagnostic line goes both to standard error and to the script log.
    lagMonitor = new TutorialLagMonitor(
        System::nanoTime,
        line -> {
          System.err.println(line);
          UbLog.script(line);
        },
        Thread::getAllStackTraces);
    lagMonitor.start();
  }

  /**
   * Every tutorial point built here lies on plane 0.
   */
  private static WorldPoint point(int x, int y) {
    return new WorldPoint(x, y, 0);
  }

  public String name() {
    return "UB Tutorial Island";
  }

  public String status() {
    return status;
  }

  /**
   * Exposes a single text choice. Its value is trimmed and stored in displayName.
   */
  public List<UbChoice> choices() {
    return Collections.singletonList(
        UbChoice.text(
            "Display name",
            "Leave blank to use a suggested available name",
            "",
            text -> displayName = text.trim()));
  }

  /**
   * Resets every piece of per-run state, so a second start behaves like the first. Only then are
   * the walker limits installed.
   */
  public void onStart() {
    appearance = TutorialAppearance.random();
    if (UbApi.runtime() != null) {
      UbApi.runtime().setFlag("hideRoofs", true);
      UbApi.runtime().setFlag("disableSounds", true);
    }
    // The client may be null here, in which case the varbit write is skipped.
    UbApi.invoke(
        () -> {
          Client client = UbApi.client();
          if (client != null) client.setVarbit(12378, 1);
        });
    timing = new TutorialTiming(System::nanoTime, UbLog::script);
    startLagMonitor();
    ratAttempts = 0;
    ratAttemptIndex = -1;
    ratCanvasRecovery = false;
    previous = -1;
    actionKey = "";
    namePhase = 0;
    namePhaseAt = 0;
    dialogueAt = teleportAt = fireAttemptAt = 0;
    optionsSince = optionsStallLoggedAt = 0;
    loggedOptions = "";
    doorBranchSince = 0;
    doorFallbackUntil = 0;
    doorBranchTile = null;
    ratTarget = null;
    Walking.resetWebWalker();
    Walking.setWorldMapEnabled(false);
    // The walker may only treat these tutorial objects as obstacles.
    Walking.setAllowedObstacleIds(
        Stream.of(
                TutorialTargets.objectIds("Door"),
                TutorialTargets.objectIds("Gate"),
                TutorialTargets.objectIds("Ladder down"),
                TutorialTargets.objectIds("Ladder up"),
                TutorialTargets.objectIds("Bank booth"),
                TutorialTargets.objectIds("Poll booth"),
                TutorialTargets.objectIds("Tree"),
                TutorialTargets.objectIds("Fire"),
                TutorialTargets.objectIds("Range"),
                TutorialTargets.objectIds("Tin"),
                TutorialTargets.objectIds("Copper"),
                TutorialTargets.objectIds("Furnace"),
                TutorialTargets.objectIds("Anvil"))
            .flatMapToInt(Arrays::stream)
            .distinct()
            .toArray());
  }

  /**
   * Stopping records the last stage and status with timing, then lifts the walker limits that
   * onStart set.
   */
  public void onStop() {
    if (lagMonitor != null) {
      lagMonitor.close();
      lagMonitor = null;
    }
    if (timing != null) timing.finish(previous, status);
    // The cast selects the int[] overload, and null removes the obstacle filter.
    Walking.setAllowedObstacleIds((int[]) null);
    Walking.setWorldMapEnabled(true);
    Walking.resetWebWalker();
  }

  /**
   * Status is set to the key even when the action is throttled, so the display shows what is
   * pending. A failed step leaves actionKey and actionAt unchanged, so a failing action is tried
   * again on the next loop. Example: "Talk to X" succeeds at t=0 with retryMs 4500. At t=1s it
   * returns 400 without running. A different key at t=0.3s runs, since only 250 ms must pass. At
   * t=4.6s "Talk to X" runs again. The 600 return does not depend on whether the step succeeded.
   */
  private int action(String key, int retryMs, BooleanSupplier step) {
    status = key;
    long now = System.nanoTime();
    if (Keyboard.isTyping()) return 400;
    // The same action is repeated only after retryMs; any other action waits 250 ms after the last one.
    long gap = actionKey.equals(key) ? retryMs : 250L;
    // An empty actionKey skips the wait, so the first action after a stage change runs at once.
    if (!actionKey.isEmpty() && now - actionAt < TimeUnit.MILLISECONDS.toNanos(gap)) return 400;
    if (step.getAsBoolean()) {
      actionKey = key;
      actionAt = now;
      if (timing != null) timing.issued(previous, key);
    }
    return 600;
  }

  private int tab(int index, String name) {
    return action("Open " + name, 1200, () -> TutorialWidgets.tab(index));
  }

  /**
   * If a door blocks the path, the walk goes through openPath instead. Otherwise the door stall
   * timer is cleared, so it starts fresh the next time a door blocks.
   */
  private int walk(WorldPoint target) {
    WorldPoint location = Players.tile();
    if (location != null
        && Reach.blockedByDoor(location, target, LocalPathFinder.canReach(location, target))) {
      return openPath("Open path to " + target, target);
    }
    doorBranchSince = 0;
    return action("Walking to " + target, 2500, () -> Walking.walk(target));
  }

  /**
   * Guards against getting stuck at a door. If the player stays on the same tile for 12 s while
   * door handling is active, plain walking is used for the next 10 s. step clears both timers on
   * every stage change.
   */
  private int openPath(String key, WorldPoint target) {
    long now = System.nanoTime();
    WorldPoint location = Players.tile();
    // While the fallback window is open, walk plainly instead of handling doors.
    if (doorFallbackUntil != 0 && now - doorFallbackUntil < 0) {
      return action(
          "Walking (door fallback) to " + target, 2500, () -> Walking.walk(target));
    }
    // The stall timer keeps running only while the player stands on the tile where it began.
    if (doorBranchSince != 0
        && location != null
        && location.equals(doorBranchTile)) {
      if (now - doorBranchSince >= TimeUnit.SECONDS.toNanos(12)) {
        UbLog.script(
            "door branch '" + key + "' made no progress for 12s at " + location
                + " - plain walk for 10s");
        doorFallbackUntil = now + TimeUnit.SECONDS.toNanos(10);
        doorBranchSince = 0;
        return action(
            "Walking (door fallback) to " + target, 2500, () -> Walking.walk(target));
      }
    } else {
      doorBranchSince = now;
      doorBranchTile = location;
    }
    // When DoorHandler has nothing to do, a walk step is tried instead. Both run under the same
    // key with a 2000 ms retry.
    return action(key, 2000, () -> DoorHandler.handleToward(target) || Walking.walk(target));
  }

  /**
   * Looks for the NPC within 60, and walks to the fallback point when it is absent. A door on the
   * route is opened first, then the player closes to within 5 before the 4500 ms throttled
   * Talk-to.
   */
  private int talk(String name, WorldPoint fallback) {
    NPC npc = TutorialTargets.npc(name, 60, false);
    if (npc == null) return walk(fallback);
    WorldPoint self = Players.tile();
    WorldPoint tile = npc.getWorldLocation();
    if (self != null && tile != null) {
      boolean direct = LocalPathFinder.canReach(self, tile);
      if (Reach.blockedByDoor(self, tile, direct)) return openPath("Open route to " + name, tile);
      // The door stall timer is cleared once the route to the NPC is open.
      doorBranchSince = 0;
      // Walk closer when the NPC is not within interaction range.
      if (!Reach.canInteract(self, tile, direct, 5)) return walk(tile);
    }
    return action("Talk to " + name, 4500, () -> Npcs.interact(npc, "Talk-to"));
  }

  /**
   * A missing object returns 800 without calling action, so actionKey and the throttle are left as
   * they were.
   */
  private int object(String name, String action, int distance) {
    TileObject object = TutorialTargets.object(name, action, distance);
    if (object == null) {
      status = "Waiting for " + name;
      return 800;
    }
    return action(action + " " + name, 4000, () -> GameObjects.interact(object, action));
  }

  /**
   * While the player is animating, the item is not used again. This keeps a running use from being
   * interrupted by a repeat.
   */
  private int use(int itemId, String objectName) {
    TileObject object = TutorialTargets.object(objectName, null, 30);
    if (object == null) {
      status = "Waiting for " + objectName;
      return 800;
    }
    if (Players.isAnimating()) {
      status = "Working at " + objectName;
      return 600;
    }
    return action("Use item on " + objectName, 6000, () -> Inventory.useOn(itemId, object));
  }

  private int equip(int itemId) {
    return action("Equip item " + itemId, 1500, () -> Inventory.equip(itemId));
  }

  /**
   * The 12 s retry keeps the net from being clicked again while a catch is still in progress.
   */
  private int fish() {
    if (Players.isAnimating()) {
      status = "Catching shrimp";
      return 600;
    }
    NPC spot = TutorialTargets.npc("Fishing spot", 40, false);
    if (spot == null) {
      status = "Waiting for net fishing spot";
      return 800;
    }
    return action("Catch shrimp", 12000, () -> Npcs.interact(spot, "Net"));
  }

  /**
   * Without item 2514 this fishes first. With lightFire, an existing Fire object within 25 is used
   * directly. Otherwise it chops a tree when there are no logs (item 2511), or uses item 590 on
   * the logs to light a fire. cook(false) never looks for a fire.
   */
  private int cook(boolean lightFire) {
    if (!Inventory.contains(2514)) return fish();
    TileObject fire = lightFire ? TutorialTargets.object("Fire", null, 25) : null;
    if (fire != null) {
      fireAttemptAt = 0;
      return use(2514, "Fire");
    }
    boolean hasLogs = Inventory.contains(2511);
    long now = System.nanoTime();
    // A lighting attempt counts as pending for 12 s. Example: the fire is lit at t=0 and the logs
    // are gone by t=5s, so the loop waits. At t=13s, with still no Fire, fireAttemptAt is cleared
    // and chopping starts again.
    boolean attemptPending =
        fireAttemptAt != 0
            && now - fireAttemptAt < TimeUnit.SECONDS.toNanos(12);
    if (Players.isAnimating()) {
      // Both cases return 600. Only the status text differs, depending on whether a lighting
      // attempt is pending.
      status = attemptPending ? "Lighting fire" : "Chopping tree";
      return 600;
    }
    if (!hasLogs) {
      // The logs were just used to light a fire; wait for it instead of chopping again.
      if (attemptPending) {
        status = "Waiting for fire to appear";
        return 600;
      }
      if (fireAttemptAt != 0) {
        UbLog.script("fire attempt expired without a Fire object - chopping again");
        fireAttemptAt = 0;
      }
      return object("Tree", "Chop down", 30);
    }
    return action(
        "Light a fire",
        8000,
        () -> {
          // fireAttemptAt is set only when the use order was accepted.
          boolean lit = Inventory.useOn(590, 2511);
          if (lit) fireAttemptAt = System.nanoTime();
          return lit;
        });
  }

  /**
   * Mining is skipped while animating, and the 12 s retry avoids clicking the rock again
   * mid-swing.
   */
  private int mine(String name) {
    if (Players.isAnimating()) {
      status = "Mining " + name;
      return 600;
    }
    TileObject ore = TutorialTargets.object(name, "Mine", 35);
    if (ore == null) {
      status = "Waiting for " + name + " rocks";
      return 800;
    }
    return action("Mine " + name, 12000, () -> GameObjects.interact(ore, "Mine"));
  }

  /**
   * Runs one combat step per loop. In ranged mode it equips item 841, then item 882, one per loop,
   * before attacking. If the player is already fighting a live rat, nothing new is ordered.
   * Otherwise it picks a rat, switches to canvas attacks after repeated unacknowledged orders, and
   * logs each dispatch along with any new combat chat.
   */
  private int attack(boolean ranged) {
    if (ranged && !Equipment.contains(841)) return equip(841);
    if (ranged && !Equipment.contains(882)) return equip(882);
    Player me = Players.local();
    Actor currentTarget = me == null ? null : me.getInteracting();
    // The fight counts as ongoing when the rat's health ratio is not 0 and it targets the player.
    // In ranged mode it also counts when the rat is ratTarget with a ratio above 0. Either case
    // resets the attempt counter.
    if (currentTarget instanceof NPC
        && TutorialTargets.matches((NPC) currentTarget, TutorialTargets.npcIds("Giant rat"))
        && currentTarget.getHealthRatio() != 0
        && (currentTarget.getInteracting() == me
            || ranged
                && currentTarget == ratTarget
                && currentTarget.getHealthRatio() > 0)) {
      ratAttempts = 0;
      status = "Fighting tutorial rat";
      return 600;
    }
    // For melee, first walk back into the rat area when outside it.
    WorldPoint self = Players.tile();
    // For melee, the player must be inside the box x 3097..3109, y 9514..9522. Example: at x=3096
    // the player walks to its centre, (3103, 9518).
    if (!ranged
        && self != null
        && (self.getX() < 3097 || self.getX() > 3109 || self.getY() < 9514 || self.getY() > 9522)) {
      return walk(point(3103, 9518));
    }
    Client client = UbApi.client();
    NPC marked = client == null ? null : client.getHintArrowNpc();
    boolean markedRat = TutorialTargets.matches(marked, TutorialTargets.npcIds("Giant rat"));
    // During canvas recovery only the recovered rat counts as marked.
    if (ratCanvasRecovery && marked != ratTarget) markedRat = false;
    // When ranging, a dead marked rat that is not our own target is ignored.
    if (markedRat && ranged && ratTarget != marked && (marked.isDead() || marked.getHealthRatio() == 0)) markedRat = false;
    // A marked rat that is dead, or at ratio 0, pauses attacks until the hint moves.
    if (markedRat && (marked.isDead() || marked.getHealthRatio() == 0)) {
      status = "Waiting for marked rat death acknowledgement";
      return 600;
    }
    // Leave the marked rat alone while it is fighting someone else.
    if (markedRat && marked.getInteracting() != null && marked.getInteracting() != me) {
      status = "Waiting for marked rat to be free";
      return 600;
    }
    // Rat choice in order of priority: in recovery always ratTarget, otherwise the marked rat,
    // otherwise the previous target.
    NPC nextRat =
        ratCanvasRecovery ? ratTarget : markedRat ? marked : ratTarget;
    if (nextRat == null
        || nextRat.isDead()
        || nextRat.getHealthRatio() == 0
        || (nextRat.getInteracting() != null && nextRat.getInteracting() != me)
        // An unmarked rat out of reach during melee is replaced too.
        || (!markedRat
            && !ranged
            && self != null
            && nextRat.getWorldLocation() != null
            && !LocalPathFinder.canReach(self, nextRat.getWorldLocation()))) {
      // The replacement is any Giant rat found within 40, and it may be null.
      nextRat = TutorialTargets.npc("Giant rat", 40, false);
    }
    if (nextRat == null) {
      status = "Waiting for giant rat";
      return 800;
    }
    // After three unacknowledged attacks on the same rat, switch to another rat if possible
    // and attack through the canvas from then on.
    if (!ratCanvasRecovery && ratAttempts >= 3 && nextRat.getIndex() == ratAttemptIndex) {
      NPC replacement = TutorialTargets.alternativeRat(ratAttemptIndex, ranged);
      if (replacement != null) nextRat = replacement;
      // ratTarget is set even when no replacement exists, so canvas mode then keeps attacking the
      // same rat.
      ratTarget = nextRat;
      ratCanvasRecovery = true;
      UbLog.script(
          "rat recovery after three unacknowledged commands: mode=virtual-canvas typeId="
              + nextRat.getId()
              + " index="
              + nextRat.getIndex());
    }
    final NPC rat = nextRat;
    final boolean ratMarked = markedRat;
    return action(
        ratCanvasRecovery ? "Attack giant rat via verified virtual canvas" : "Attack giant rat",
        5000,
        () -> {
          boolean ordered =
              ratCanvasRecovery ? Npcs.interactViaCanvas(rat, "Attack") : Npcs.interact(rat, "Attack");
          if (ordered) {
            // Attacking a different index restarts the count at 1.
            ratAttempts = rat.getIndex() == ratAttemptIndex ? ratAttempts + 1 : 1;
            ratAttemptIndex = rat.getIndex();
            ratTarget = rat;
            UbLog.script(
                "rat dispatch hint="
                    + (marked == null ? "none" : marked.getId() + "/" + marked.getIndex())
                    + " marked="
                    + ratMarked
                    + " actions="
                    + Arrays.toString(Npcs.actions(rat))
                    + " index="
                    + rat.getIndex()
                    + " tile="
                    + rat.getWorldLocation()
                    + " hp="
                    + rat.getHealthRatio()
                    + " owner="
                    + (rat.getInteracting() == null ? "none" : (rat.getInteracting() == me ? "local" : "other"))
                    + " playerTarget="
                    + (me == null || me.getInteracting() == null
                        ? "none"
                        : me.getInteracting() == rat ? "selected" : "other"));
            // Scans chat for game or spam messages newer than lastCombatMessage that mention
            // reach, attack, fighting, weapon or combat, and logs their plain text. The second
            // loop moves lastCombatMessage to the highest id, so each message is logged at most
            // once. At -1, every current message is scanned.
            UbApi.invoke(
                () -> {
                  Client live = UbApi.client();
                  if (live == null || live.getMessages() == null) return;
                  for (MessageNode message : live.getMessages()) {
                    if (message.getId() <= lastCombatMessage) continue;
                    if (message.getType() != ChatMessageType.GAMEMESSAGE
                        && message.getType() != ChatMessageType.SPAM) continue;
                    String value = message.getValue();
                    if (value == null) continue;
                    String lower = value.toLowerCase(Locale.ROOT);
                    if (lower.contains("reach")
                        || lower.contains("attack")
                        || lower.contains("fighting")
                        || lower.contains("weapon")
                        || lower.contains("combat")) {
                      UbLog.script("tutorial combat feedback: " + plainText(value));
                    }
                  }
                  for (MessageNode message : live.getMessages())
                    lastCombatMessage = Math.max(lastCombatMessage, message.getId());
                });
          }
          return ordered;
        });
  }

  /**
   * Logs the transition and restarts namePhaseAt, so each phase's 3 s and 6 s limits count from
   * its own start.
   */
  private void namePhase(int phase, String reason) {
    UbLog.script(
        "name phase "
            + namePhase
            + " -> "
            + phase
            + ": "
            + reason
            + (phase == 3 ? " | status='" + TutorialWidgets.nameStatus() + "'" : ""));
    namePhase = phase;
    namePhaseAt = System.nanoTime();
  }

  // True when the name status text reports the typed name as unavailable.
  private static boolean nameRejected() {
    String status = TutorialWidgets.nameStatus().toLowerCase(Locale.ROOT);
    return status.contains("not available")
        || status.contains("unavailable")
        || status.contains("already")
        || status.contains("taken");
  }

  /**
   * Runs the display-name flow in phases. The player focuses the field, types, then looks the name
   * up. If that fails, a suggested name is tried, and failing that, a fresh name is typed again. A
   * visible Set name button is clicked from phase 2 or 3 whatever led there. Every path returns a
   * loop delay.
   */
  private int chooseName() {
    if (displayName.isEmpty()) displayName = "Sea" + Long.toString(System.currentTimeMillis(), 36);
    long now = System.nanoTime();
    // namePhaseAt is 0 only on the first call after onStart, since namePhase sets it afterwards.
    if (namePhaseAt == 0) namePhaseAt = now;
    long namePhaseElapsed = now - namePhaseAt;
    boolean fallbackReady =
        namePhaseElapsed >= TimeUnit.MILLISECONDS.toNanos(3000);
    if (namePhase == 0) {
      int action =
          action(
              "Focus display name",
              2000,
              () -> TutorialWidgets.click(36569095, "Enter name"));
      // Move on to typing even if the click was never issued.
      if (actionKey.equals("Focus display name")) {
        namePhase(1, "Enter name clicked");
      } else if (fallbackReady) {
        namePhase(1, "Enter name click not issued within 3s - typing anyway");
      }
      return action;
    } else if (namePhase == 1) {
      int action =
          action(
              "Enter display name",
              2000,
              () -> TutorialWidgets.enterDisplayName(displayName));
      if (actionKey.equals("Enter display name")) {
        namePhase(2, "typed '" + displayName + "'");
      } else if (fallbackReady) {
        // If typing never starts, lookup is skipped and the flow goes straight to suggestions.
        namePhase(3, "typing never started within 3s - trying a suggested name");
      }
      return action;
    } else if (Widgets.isVisible(36569107)) {
      return action(
          "Set display name",
          3000,
          () -> TutorialWidgets.click(36569107, "Set name"));
    } else if (namePhase == 2) {
      // Entering phase 2 leaves actionKey at "Enter display name", so this only becomes true after
      // the lookup click succeeds.
      boolean lookupIssued = actionKey.equals("Check display-name availability");
      // The 1 s wait gives the status text time to update before it is read.
      if (lookupIssued
          && now - actionAt >= TimeUnit.MILLISECONDS.toNanos(1000)
          && nameRejected()) {
        namePhase(3, "typed name reported unavailable");
        return 400;
      }
      // Three seconds after a lookup with no Set name button, the flow moves to suggestions even
      // without a rejection message.
      if (lookupIssued && now - actionAt >= TimeUnit.MILLISECONDS.toNanos(3000)) {
        namePhase(3, "Set name did not appear within 3s of Look up name");
        return 400;
      }
      if (!lookupIssued && namePhaseElapsed >= TimeUnit.MILLISECONDS.toNanos(6000)) {
        namePhase(3, "Look up name click not issued within 6s");
        return 400;
      }
      return action(
          "Check display-name availability",
          3000,
          () -> TutorialWidgets.click(36569106, "Look up name"));
    } else {
      boolean suggestionIssued = actionKey.equals("Choose available suggested name");
      // If the suggestion path fails too, start over with a fresh generated name.
      if ((suggestionIssued && now - actionAt >= TimeUnit.MILLISECONDS.toNanos(3000))
          || (!suggestionIssued && fallbackReady)) {
        displayName = "Sea" + Long.toString(System.currentTimeMillis(), 36);
        namePhase(
            0,
            (suggestionIssued
                    ? "suggestion click produced no Set name within 3s"
                    : "suggestion not clickable within 3s")
                + " - retrying typed path with '"
                + displayName
                + "'");
        return 400;
      }
      // Widget 36569103 is clicked with no menu text, and only while it is visible.
      if (Widgets.isVisible(36569103)) {
        return action(
            "Choose available suggested name",
            3000,
            () -> TutorialWidgets.click(36569103, null));
      }
      status = "Waiting for name suggestions";
      return 400;
    }
  }

  // Handles the account setup screens; returns -2 when none is open.
  private int setup() {
    if (Widgets.isVisible(60882946)) {
      return action(
          "Choose full new-player tutorial",
          2500,
          () -> TutorialWidgets.click(60882949, null));
    }
    if (Widgets.isVisible(44498948)) {
      // An appearance is created on demand if it is null.
      if (appearance == null) appearance = TutorialAppearance.random();
      // Appearance steps run every 350 ms without the action throttle, and Confirm is clicked only
      // once all steps are finished.
      if (!appearance.finished()) {
        status = "Change character appearance";
        appearance.step(id -> TutorialWidgets.click(id, null));
        return 350;
      }
      return action(
          "Confirm appearance",
          2500,
          () -> TutorialWidgets.click(44499018, "Confirm"));
    }
    if (Widgets.isVisible(36569090)) {
      return chooseName();
    }
    return -2;
  }

  /**
   * Strips every <...> tag and turns newlines into spaces. Example: "<col=ff0000>Yes</col>\n"
   * becomes "Yes". Null becomes "".
   */
  private static String plainText(String value) {
    return value == null ? "" : value.replaceAll("<[^>]+>", "").replace('\n', ' ').trim();
  }

  /**
   * Compares the text against tag-stripped options, ignoring case. The first option that matches
   * decides the result: if it mentions "iron", false is returned without trying later options. The
   * chosen option is picked by the given text.
   */
  private static boolean chooseSafe(String text) {
    String wanted = text.toLowerCase(Locale.ROOT);
    for (String option : Dialogues.options()) {
      String plain = plainText(option).toLowerCase(Locale.ROOT);
      if (!plain.contains(wanted)) continue;
      if (plain.contains("iron")) return false;
      return Dialogues.chooseOption(text);
    }
    return false;
  }

  private boolean chooseTutorialOption(int stageValue, List<String> options) {
    if (stageValue <= 7) {
      if (Dialogues.chooseOption("brand new") || Dialogues.chooseOption("never played"))
        return true;
    } else if (stageValue >= 220 && stageValue <= 240) {
      if (chooseSafe("Cancel")) return true;
    } else if (stageValue >= 520 && stageValue <= 532) {
      if (chooseSafe("Continue") || chooseSafe("Cancel")) return true;
    } else if (stageValue >= 620 && stageValue <= 671) {
      if (Dialogues.chooseOption("No, I'm not planning to do that.")) return true;
      if ((stageValue == 671 && Dialogues.chooseOption("Yes, I'd like to go to the mainland"))
          || chooseSafe("Yes.")) {
        return true;
      }
    }
    if (stageValue >= 220 && stageValue <= 240) return chooseSafe("Cancel");
    if (stageValue >= 520 && stageValue <= 532)
      return chooseSafe("Continue") || chooseSafe("Cancel");
    if (stageValue >= 620) {
      // Options mentioning "iron" are never picked.
      for (String option : options) {
        String plain = plainText(option);
        String lower = plain.toLowerCase(Locale.ROOT);
        if (lower.contains("iron") || plain.isEmpty()) continue;
        // chooseSafe is given the whole stripped option, so it matches that exact entry.
        if ((lower.contains("mainland") || lower.startsWith("yes")) && chooseSafe(plain))
          return true;
      }
    }
    // The status set here replaces the key that action had just set, so the display shows the
    // unexpected dialogue.
    status = "Waiting: unexpected dialogue at stage " + stageValue;
    return false;
  }

  /**
   * Wraps step with the optional lag monitor. A status, stage and tile line is logged only when it
   * differs from the previous one, so idle loops add nothing to the log.
   */
  public int onLoop() {
    if (lagMonitor != null) lagMonitor.beginLoop();
    int delay = step();
    if (timing != null) timing.observe(GameSettings.varp(281), status);
    String record = status + " | stage=" + GameSettings.varp(281) + " | tile=" + Players.tile();
    if (!record.equals(lastLogged)) {
      lastLogged = record;
      UbLog.script(record);
    }
    if (lagMonitor != null) lagMonitor.endLoop(delay);
    return delay;
  }

  /**
   * Runs a fixed order each loop: check login, record a stage change, check completion and stalls,
   * handle setup screens, handle dialogue options, wait for pages and teleports, run the stage
   * table, and finally continue an open dialogue.
   */
  private int step() {
    if (!Players.loggedIn()) {
      status = "Waiting for login";
      previous = -1;
      return 800;
    }
    int stage = GameSettings.varp(281);
    long now = System.nanoTime();
    // Logs how long the previous stage took. Example: stage 40 starts at t=10s and stage 50 is
    // seen at t=42.5s, giving "stage 40 took 32.5s". Clearing actionKey lets the new stage act at
    // once, and the door timers are reset as well.
    if (stage != previous) {
      if (previous >= 0)
        UbLog.script(
            String.format(
                Locale.ROOT,
                "stage %d took %.1fs",
                previous,
                (now - stageStarted) / 1_000_000_000d));
      previous = stage;
      stageStarted = now;
      actionKey = "";
      doorBranchSince = doorFallbackUntil = 0;
      // Forget the first rat fight before the second one.
      if (stage == 470) {
        ratTarget = null;
        ratAttempts = 0;
        ratAttemptIndex = -1;
        ratCanvasRecovery = false;
      }
    }
    if (timing != null) timing.stage(stage);
    if (stage >= 1000) {
      status = "Tutorial complete";
      return -1;
    }
    // Give up when a stage has not advanced for five minutes.
    if (now - stageStarted >= TimeUnit.MINUTES.toNanos(5)) {
      status = "Stopped: tutorial stage " + stage + " did not advance for five minutes";
      return -1;
    }
    // Account setup screens are handled before the stage table.
    int setupDelay = setup();
    if (setupDelay != -2) return setupDelay;
    // This branch runs when no continue prompt is shown. Otherwise control drops to the continue
    // at the end.
    if (!Dialogues.canContinue() && !Dialogues.continuePhraseVisible()) {
      if (Dialogues.textPresentButHidden()) {
        dialogueAt = now;
        return action("Continue hidden dialogue", 800, Dialogues::clickContinue);
      }
      if (Dialogues.hasOptions()) {
        dialogueAt = now;
        // optionsSince marks the first loop with this menu open. The stall line below repeats at
        // most every 4 s once the menu has stayed open for 4 s.
        if (optionsSince == 0) optionsSince = now;
        List<String> options = Dialogues.options();
        // Each distinct stage and option list is logged once.
        String signature = stage + ":" + options;
        if (!signature.equals(loggedOptions)) {
          loggedOptions = signature;
          UbLog.script("options at stage " + stage + ": " + options);
        }
        if (now - optionsSince >= TimeUnit.SECONDS.toNanos(4)
            && now - optionsStallLoggedAt >= TimeUnit.SECONDS.toNanos(4)) {
          optionsStallLoggedAt = now;
          UbLog.script(
              "options still open after "
                  + ((now - optionsSince) / 1_000_000_000L)
                  + "s at stage "
                  + stage
                  + " - retrying rules each loop");
        }
        return action(
            "Choose tutorial dialogue",
            1000,
            () -> chooseTutorialOption(stage, options));
      }
      // No menu is open, so the stall timers are cleared.
      optionsSince = optionsStallLoggedAt = 0;
      // Give the next dialogue page time to appear, longer after choosing an option.
      long gap = actionKey.equals("Choose tutorial dialogue") ? 1500 : 600;
      // Example: an option was chosen at t=0, so the loop waits until t=1.5s. After an ordinary
      // continue it waits only 600 ms.
      if (dialogueAt != 0 && now - dialogueAt < TimeUnit.MILLISECONDS.toNanos(gap)) {
        status = "Waiting for next dialogue page";
        return 400;
      }
      if (Magic.teleportPending()) {
        status = "Waiting for teleport";
        return 600;
      }
      // Stage 170 and the 180..220 range are handled before the switch. Stage values the switch
      // does not list fall to its default and wait.
      if (stage == 170) {
        TileObject door = TutorialTargets.object("Chef room exit", "Open", 8);
        if (door != null) return action("Open chef room exit", 1500, () -> GameObjects.interact(door, "Open"));
        return walk(point(3085, 3122));
      }
      if (stage >= 180 && stage <= 220) return talk("Quest Guide", point(3085, 3122));
      switch (stage) {
        case 0:
        case 1:
        case 2:
        case 7:
          return talk("Gielinor Guide", point(3094, 3107));
        case 3:
          return tab(11, "settings");
        case 10:
        case 20:
          return talk("Survival Expert", point(3104, 3095));
        case 30:
          return tab(3, "inventory");
        case 40:
          return fish();
        case 50:
          return tab(1, "skills");
        case 60:
          return talk("Survival Expert", point(3104, 3095));
        case 70:
          return object("Tree", "Chop down", 30);
        case 80:
          return cook(false);
        case 90:
        case 100:
        case 110:
          return cook(true);
        case 120:
          return walk(point(3075, 3084));
        case 130:
          return object("Door", "Open", 40);
        case 140:
          return talk("Master Chef", point(3075, 3084));
        case 150:
          // Uses item 2516 on item 1929 directly, with no object involved.
          return action("Mix flour and water", 4000, () -> Inventory.useOn(2516, 1929));
        case 160:
          return use(2307, "Range");
        case 230:
          return tab(2, "quest journal");
        case 240:
          return talk("Quest Guide", point(3085, 3122));
        case 250:
          return object("Ladder down", "Climb-down", 40);
        case 260:
        case 270:
        case 280:
          return talk("Mining Instructor", point(3081, 9503));
        case 300:
          return mine("Tin");
        case 310:
          return mine("Copper");
        case 320:
          return use(436, "Furnace");
        case 330:
          return talk("Mining Instructor", point(3081, 9503));
        case 340:
        case 350:
          // Widget 20447241 is clicked when visible. Otherwise item 2349 is used on the Anvil to
          // bring it up.
          if (Widgets.isVisible(20447241)) {
            return action(
                "Smith bronze dagger",
                4000,
                () -> TutorialWidgets.click(20447241, null));
          }
          return use(2349, "Anvil");
        case 360:
          return object("Gate", "Open", 30);
        case 370:
        case 380:
          return talk("Combat Instructor", point(3105, 9506));
        case 390:
          return tab(4, "equipment");
        case 400:
          return action(
              "View equipment stats",
              2000,
              () -> TutorialWidgets.action("View equipment stats"));
        case 405:
          return equip(1205);
        case 410:
          if (Widgets.isVisible(5505025)) {
            return action(
                "Close equipment stats",
                1500,
                TutorialWidgets::closeEquipment);
          }
          return talk("Combat Instructor", point(3105, 9506));
        case 420:
          // Equips item 1277 and then item 1171, one per loop, then waits for the stage to move
          // on.
          if (!Equipment.contains(1277)) return equip(1277);
          if (!Equipment.contains(1171)) return equip(1171);
          status = "Waiting for equipment confirmation";
          return 600;
        case 430:
          return tab(0, "combat");
        case 440:
        case 450:
        case 460:
          return attack(false);
        case 470:
          return talk("Combat Instructor", point(3105, 9506));
        case 480:
        case 490:
          return attack(true);
        case 500:
          WorldPoint location = Players.tile();
          // A y above 9000 means the player is still in the lower area, so they climb the ladder.
          // Otherwise they walk to the booth point.
          if (location != null && location.getY() > 9000) {
            return object("Ladder up", "Climb-up", 60);
          }
          return walk(point(3121, 3122));
        case 510:
          {
            // Only use the booth when standing close to it with a clear path.
            WorldPoint booth = point(3121, 3122);
            WorldPoint self = Players.tile();
            if (self != null
                && (self.distanceTo(booth) > 3
                    || !LocalPathFinder.canReach(self, booth))) {
              return walk(booth);
            }
            return object("Bank booth", "Use", 15);
          }
        case 520:
          // Close the bank before using the poll booth.
          if (Bank.isOpen()) {
            return action("Close tutorial bank", 1500, Bank::close);
          }
          return object("Poll booth", "Use", 25);
        case 525:
        case 530:
        case 532:
          // The panel is closed before talking. Stage 531 opens a tab instead.
          if (Widgets.isVisible(60817412)) {
            return action(
                "Close poll panel",
                2000,
                TutorialWidgets::closePoll);
          }
          return talk("Account Guide", point(3121, 3122));
        case 531:
          return tab(8, "account management");
        case 540:
          {
            TileObject exit = TutorialTargets.object("Account room exit", "Open", 8);
            // The exit door within 8 is opened when found. Otherwise the player walks to the next
            // instructor's point.
            if (exit != null) return action("Open account room exit", 1500, () -> GameObjects.interact(exit, "Open"));
            return walk(point(3124, 3106));
          }
        case 550:
        case 570:
        case 600:
          return talk("Brother Brace", point(3124, 3106));
        case 560:
          return tab(5, "prayer");
        case 580:
          return action("Open friends list", 1500, () -> TutorialWidgets.action("Friends List"));
        case 590:
          return action(
              "Open ignore list",
              1500,
              () -> TutorialWidgets.click(28114945, null));
        case 610:
          {
            TileObject exit = TutorialTargets.object("Chapel exit", "Open", 8);
            if (exit != null) return action("Open chapel exit", 1500, () -> GameObjects.interact(exit, "Open"));
            return walk(point(3141, 3087));
          }
        case 620:
        case 640:
        case 660:
        case 670:
          return talk("Magic Instructor", point(3141, 3087));
        case 630:
          return tab(6, "magic");
        case 650:
          {
            // No new cast is issued while the current one is still animating.
            if (Players.isAnimating()) {
              status = "Casting Wind Strike";
              return 600;
            }
            NPC chicken = TutorialTargets.npc("Chicken", 40, false);
            if (chicken == null) {
              status = "Waiting for tutorial chicken";
              return 800;
            }
            return action("Cast Wind Strike", 6000, () -> TutorialWidgets.windStrike(chicken));
          }
        case 671:
          // Widget 10027024 is closed if possible. Otherwise a continue line is clicked.
          if (Widgets.isVisible(10027009) || Dialogues.canContinue()) {
            return action(
                "Acknowledge Learning the Ropes completion",
                2000,
                () -> TutorialWidgets.click(10027024, "Close") || TutorialWidgets.continueLine());
          }
          return talk("Magic Instructor", point(3141, 3087));
        case 680:
          // Home Teleport is retried at most every 20 seconds.
          if (Players.isAnimating() || teleportAt != 0 && now - teleportAt < TimeUnit.SECONDS.toNanos(20)) {
            status = "Waiting for Home Teleport";
            return 600;
          }
          return action("Cast Home Teleport to mainland", 25_000, () -> {
            if (!TutorialWidgets.homeTeleport()) return false;
            teleportAt = System.nanoTime();
            return true;
          });
        default:
          status = "Waiting for server tutorial stage " + stage;
          return 800;
      }
    }
    // Marks a page advance, so the next loop without a continue waits at least 600 ms.
    dialogueAt = now;
    return action("Continue dialogue", 800, Dialogues::continueDialogue);
  }
}
