// Stand-in for the bot host's API: only the members this project calls, worked on the stand-in game world.
package ub.api.walking;

import net.runelite.api.coords.WorldPoint;

import ub.host.GameWorld;

public final class Reach {
  private Reach() {
  }

  /** True when the path is not direct but would be with the doors open. */
  public static boolean blockedByDoor(WorldPoint from, WorldPoint to, boolean direct) {
    GameWorld world = GameWorld.current();
    return !direct && world != null && world.path(from, to, true) != null;
  }

  public static boolean canInteract(WorldPoint from, WorldPoint to, boolean direct, int range) {
    return direct && from.distanceTo(to) <= range;
  }
}
