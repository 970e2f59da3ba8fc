// Stand-in for the bot host's API: only the members this project calls, worked on the stand-in game world.
package ub.api;

import ub.host.GameWorld;

public final class Bank {
  private Bank() {
  }

  public static boolean isOpen() {
    GameWorld world = GameWorld.live();
    return world != null && world.bankOpen;
  }

  public static boolean close() {
    return isOpen() && GameWorld.send("close bank");
  }
}
