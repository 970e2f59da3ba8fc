// Stand-in for the bot host's API: only the members this project calls, worked on the stand-in game world.
package ub.api.walking;

import net.runelite.api.coords.WorldPoint;

import ub.host.GameWorld;

public final class LocalPathFinder {
  private LocalPathFinder() {
  }

  public static boolean canReach(WorldPoint from, WorldPoint to) {
    GameWorld world = GameWorld.current();
    return world != null && world.path(from, to, false) != null;
  }
}
