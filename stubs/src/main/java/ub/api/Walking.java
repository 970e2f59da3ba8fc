// Stand-in for the bot host's API: only the members this project calls, worked on the stand-in game world.
package ub.api;

import java.util.Arrays;

import net.runelite.api.coords.WorldPoint;

import ub.host.GameWorld;

public final class Walking {
  private Walking() {
  }

  public static boolean walk(WorldPoint target) {
    return target != null && GameWorld.send("walk to " + target);
  }

  public static void resetWebWalker() {
    System.out.println("[host] walker reset");
  }

  public static void setWorldMapEnabled(boolean enabled) {
    System.out.println("[host] walker worldMap=" + enabled);
  }

  public static void setAllowedObstacleIds(int[] ids) {
    System.out.println("[host] walker allowedObstacleIds=" + Arrays.toString(ids));
  }
}
