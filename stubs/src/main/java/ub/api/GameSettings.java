// Stand-in for the bot host's API: only the members this project calls, worked on the stand-in game world.
package ub.api;

import ub.host.GameWorld;

public final class GameSettings {
  private GameSettings() {
  }

  public static int varp(int id) {
    GameWorld world = GameWorld.current();
    return world == null ? 0 : world.varps.getOrDefault(id, 0);
  }
}
