// Stand-in for the bot host's API: only the members this project calls, worked on the stand-in game world.
package ub.api;

import ub.host.GameWorld;

public final class Keyboard {
  private Keyboard() {
  }

  public static boolean isTyping() {
    GameWorld world = GameWorld.live();
    return world != null && world.typing;
  }
}
