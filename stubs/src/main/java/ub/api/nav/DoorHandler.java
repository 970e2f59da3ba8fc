// Stand-in for the bot host's API: only the members this project calls, worked on the stand-in game world.
package ub.api.nav;

import java.util.List;

import net.runelite.api.coords.WorldPoint;

import ub.api.GameObjects;
import ub.host.GameWorld;

public final class DoorHandler {
  private DoorHandler() {
  }

  /** Opens the first closed door on the way to the target; false when no door is in the way. */
  public static boolean handleToward(WorldPoint target) {
    GameWorld world = GameWorld.live();
    List<WorldPoint> path = world == null ? null : world.path(world.player, target, true);
    if (path == null) return false;
    List<GameWorld.SceneObject> doors = world.closedDoors();
    for (WorldPoint tile : path) {
      for (GameWorld.SceneObject door : doors) {
        if (door.tile.equals(tile)) return GameObjects.interact(door, "Open");
      }
    }
    return false;
  }
}
