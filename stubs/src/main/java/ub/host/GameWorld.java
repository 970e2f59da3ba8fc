// Stand-in for the game itself: one moment of the game world, read with Gson from a JSON file (see
// README). It answers the script as the game client does, keeps the client-side state and prints
// each command it accepts on standard output. It does not advance by itself: no game server is
// rebuilt, so the stage, NPCs, items and screens stay as loaded.
package ub.host;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gson.Gson;

import net.runelite.api.Actor;
import net.runelite.api.ChatMessageType;
import net.runelite.api.Client;
import net.runelite.api.IndexedObjectSet;
import net.runelite.api.MenuAction;
import net.runelite.api.MessageNode;
import net.runelite.api.NPC;
import net.runelite.api.Player;
import net.runelite.api.TileObject;
import net.runelite.api.WorldView;
import net.runelite.api.coords.WorldPoint;
import net.runelite.api.widgets.Widget;

import ub.api.UbApi;

public final class GameWorld implements Client, WorldView, IndexedObjectSet<NPC> {
  public boolean loggedIn = true;
  public Map<Integer, Integer> varps = new HashMap<>();
  public WorldPoint player;
  public boolean animating, typing, teleportPending, bankOpen;
  public int target = -1;
  public int[] inventory = {}, equipment = {};
  public List<Npc> npcs = new ArrayList<>();
  public List<SceneObject> objects = new ArrayList<>();
  public List<WorldPoint> walls = new ArrayList<>();
  public List<Panel> widgets = new ArrayList<>();
  public Dialogue dialogue;
  public int hintNpc = -1;
  public WorldPoint hintPoint;
  public List<Message> messages = new ArrayList<>();

  public final transient Player local = new Person(true);
  private final transient Player someoneElse = new Person(false);
  private final transient Map<Integer, String> varcs = new HashMap<>();
  private transient Widget selected;

  public static GameWorld of(String json) {
    GameWorld world = new Gson().fromJson(json, GameWorld.class);
    for (Npc npc : world.npcs) npc.world = world;
    for (Panel panel : world.widgets) panel.link();
    return world;
  }

  /** The world handed to UbApi, or null. */
  public static GameWorld current() {
    return UbApi.client() instanceof GameWorld world ? world : null;
  }

  /** The world while the player is logged in, or null. */
  public static GameWorld live() {
    GameWorld world = current();
    return world != null && world.loggedIn ? world : null;
  }

  /** Prints a command that the game takes; with no world or when logged out it is refused. */
  public static boolean send(String command) {
    if (live() == null) return false;
    System.out.println("[game] " + command);
    return true;
  }

  public static boolean offers(String[] actions, String option) {
    return actions != null && Arrays.stream(actions).anyMatch(option::equalsIgnoreCase);
  }

  /**
   * Searches the tiles around both points, on one plane, stepping to the four neighbours; walls
   * and closed doors (objects with an "Open" option) block unless doorsOpen. The target tile itself
   * may be entered. Returns the tiles walked after the start, or null when there is no path.
   */
  public List<WorldPoint> path(WorldPoint from, WorldPoint to, boolean doorsOpen) {
    if (from == null || to == null || from.getPlane() != to.getPlane()) return null;
    Set<WorldPoint> blocked = new HashSet<>(walls);
    if (!doorsOpen) for (SceneObject door : closedDoors()) blocked.add(door.tile);
    int margin = 16;
    int minX = Math.min(from.getX(), to.getX()) - margin, maxX = Math.max(from.getX(), to.getX()) + margin;
    int minY = Math.min(from.getY(), to.getY()) - margin, maxY = Math.max(from.getY(), to.getY()) + margin;
    Map<WorldPoint, WorldPoint> cameFrom = new HashMap<>();
    ArrayDeque<WorldPoint> queue = new ArrayDeque<>(List.of(from));
    cameFrom.put(from, from);
    while (!queue.isEmpty()) {
      WorldPoint at = queue.poll();
      if (at.equals(to)) {
        LinkedList<WorldPoint> tiles = new LinkedList<>();
        for (WorldPoint step = at; !step.equals(from); step = cameFrom.get(step)) tiles.addFirst(step);
        return tiles;
      }
      for (int[] d : new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
        WorldPoint next = new WorldPoint(at.getX() + d[0], at.getY() + d[1], at.getPlane());
        if (next.getX() < minX || next.getX() > maxX || next.getY() < minY || next.getY() > maxY
            || cameFrom.containsKey(next) || blocked.contains(next) && !next.equals(to)) continue;
        cameFrom.put(next, at);
        queue.add(next);
      }
    }
    return null;
  }

  public List<SceneObject> closedDoors() {
    return objects.stream().filter(o -> o.tile != null && offers(o.actions, "Open")).toList();
  }

  @Override
  public Widget getWidget(int packedId) {
    return widgets.stream().filter(w -> w.id == packedId).findFirst().orElse(null);
  }

  @Override
  public void setVarcStrValue(int varc, String value) {
    varcs.put(varc, value);
    System.out.println("[game] varc string " + varc + "='" + value + "'");
  }

  @Override
  public String getVarcStrValue(int varc) {
    return varcs.get(varc);
  }

  @Override
  public void setVarbit(int varbit, int value) {
    // Only prints the varbit and stores nothing, so a later read does not see the new value,
    // unlike the RuneLite client, where setVarbit changes the client-side variable.
    System.out.println("[game] varbit " + varbit + "=" + value);
  }

  /** Widget actions need the widget shown; a spell cast on an NPC needs a selected spell. */
  @Override
  public void menuAction(int param0, int param1, MenuAction type, int id, int itemId, String option,
      String target) {
    String command = "menu " + type + " option=" + option + " target=" + target;
    if (type == MenuAction.WIDGET_TARGET_ON_NPC) {
      NPC npc = byIndex(id);
      if (selected != null && npc != null
          && send(command + " spell=" + selected.getId() + " npc " + npc)) selected = null;
      return;
    }
    Widget widget = getWidget(param1);
    if (widget != null && param0 >= 0) widget = widget.getChild(param0);
    if (widget == null || widget.isHidden()) return;
    if (send(command + " widget=" + param1 + " child=" + param0 + " op=" + id + " item=" + itemId)
        && type == MenuAction.WIDGET_TARGET) selected = widget;
  }

  @Override
  public NPC getHintArrowNpc() {
    return byIndex(hintNpc);
  }

  @Override
  public WorldPoint getHintArrowPoint() {
    return hintPoint;
  }

  @Override
  public WorldView getTopLevelWorldView() {
    return this;
  }

  @Override
  public Widget getSelectedWidget() {
    return selected;
  }

  @Override
  public boolean isWidgetSelected() {
    return selected != null;
  }

  @Override
  public Iterable<MessageNode> getMessages() {
    return Collections.unmodifiableList(messages);
  }

  @Override
  public IndexedObjectSet<NPC> npcs() {
    return this;
  }

  @Override
  public Iterator<NPC> iterator() {
    return Collections.<NPC>unmodifiableList(npcs).iterator();
  }

  @Override
  public NPC byIndex(int index) {
    return npcs.stream().filter(n -> n.index == index).findFirst().orElse(null);
  }

  /** The local player (fighting the NPC at index target), or another player. */
  private final class Person implements Player {
    private final boolean self;

    Person(boolean self) {
      this.self = self;
    }

    @Override
    public Actor getInteracting() {
      // The other player never interacts with anything here, whereas a RuneLite player reports
      // whatever it is actually interacting with.
      return self ? byIndex(target) : null;
    }

    @Override
    public int getHealthRatio() {
      // Fixed at -1, the RuneLite value for no visible health bar, so neither the local player nor
      // the other player ever reports health in this stub, unlike RuneLite, which gives a ratio
      // while the bar is shown.
      return -1;
    }

    @Override
    public boolean isDead() {
      // Always false, unlike RuneLite, where isDead becomes true once the actor has died.
      return false;
    }

    @Override
    public WorldPoint getWorldLocation() {
      // The other player has no location here and gives null, whereas a RuneLite actor in the
      // scene gives its world tile.
      return self ? player : null;
    }
  }

  public static final class Npc implements NPC {
    public int index, id;
    public WorldPoint tile;
    public String[] actions = {};
    public int healthRatio = -1;
    public boolean dead;
    // "player", "other" or none.
    public String interacting;
    transient GameWorld world;

    @Override
    public Actor getInteracting() {
      if ("player".equals(interacting)) return world.local;
      return "other".equals(interacting) ? world.someoneElse : null;
    }

    @Override
    public int getHealthRatio() {
      return healthRatio;
    }

    @Override
    public boolean isDead() {
      return dead;
    }

    @Override
    public WorldPoint getWorldLocation() {
      return tile;
    }

    @Override
    public int getId() {
      return id;
    }

    @Override
    public int getIndex() {
      return index;
    }

    @Override
    public String toString() {
      return "id=" + id + " index=" + index + " tile=" + tile;
    }
  }

  public static final class SceneObject implements TileObject {
    public int id;
    public String name;
    public WorldPoint tile;
    public String[] actions = {};

    @Override
    public int getId() {
      return id;
    }

    @Override
    public WorldPoint getWorldLocation() {
      return tile;
    }

    @Override
    public String toString() {
      return "id=" + id + " tile=" + tile;
    }
  }

  public static final class Panel implements Widget {
    public int id;
    public String text = "";
    public String[] actions;
    public boolean hidden;
    public int opacity;
    public int itemId = -1;
    public List<Panel> children = new ArrayList<>();
    private transient int index = -1;
    private transient Panel parent;

    // A child has its parent's id and its position as index.
    private void link() {
      for (int i = 0; i < children.size(); i++) {
        Panel child = children.get(i);
        child.id = id;
        child.index = i;
        child.parent = this;
        child.link();
      }
    }

    @Override
    public int getId() {
      return id;
    }

    @Override
    public int getIndex() {
      return index;
    }

    @Override
    public String getText() {
      return text;
    }

    @Override
    public boolean isHidden() {
      return hidden || parent != null && parent.isHidden();
    }

    @Override
    public String[] getActions() {
      return actions;
    }

    @Override
    public int getItemId() {
      return itemId;
    }

    @Override
    public int getOpacity() {
      return opacity;
    }

    @Override
    public Widget getChild(int i) {
      return i >= 0 && i < children.size() ? children.get(i) : null;
    }
  }

  public static final class Dialogue {
    public String text = "";
    public boolean canContinue, hidden;
    public List<String> options = new ArrayList<>();
  }

  public static final class Message implements MessageNode {
    public int id;
    public ChatMessageType type;
    public String value;

    @Override
    public int getId() {
      return id;
    }

    @Override
    public ChatMessageType getType() {
      return type;
    }

    @Override
    public String getValue() {
      return value;
    }
  }
}
