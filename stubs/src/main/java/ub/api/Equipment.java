// Stand-in for the bot host's API: only the members this project calls, worked on the stand-in game world.
package ub.api;

import java.util.Arrays;

import ub.host.GameWorld;

public final class Equipment {
  private Equipment() {
  }

  public static boolean contains(int itemId) {
    GameWorld world = GameWorld.live();
    return world != null && Arrays.stream(world.equipment).anyMatch(id -> id == itemId);
  }
}
