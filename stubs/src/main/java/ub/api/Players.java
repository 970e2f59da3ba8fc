// Stand-in for the bot host's API: only the members this project calls, worked on the stand-in game world.
package ub.api;

import net.runelite.api.Player;
import net.runelite.api.coords.WorldPoint;

import ub.host.GameWorld;

public final class Players {
  private Players() {
  }

  public static boolean loggedIn() {
    return GameWorld.live() != null;
  }

  public static WorldPoint tile() {
    GameWorld world = GameWorld.live();
    return world == null ? null : world.player;
  }

  public static Player local() {
    GameWorld world = GameWorld.live();
    return world == null ? null : world.local;
  }

  public static boolean isAnimating() {
    GameWorld world = GameWorld.live();
    return world != null && world.animating;
  }
}
