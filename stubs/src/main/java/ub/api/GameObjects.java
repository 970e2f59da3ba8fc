// Stand-in for the bot host's API: only the members this project calls, worked on the stand-in game world.
package ub.api;

import net.runelite.api.TileObject;

import ub.api.walking.SceneInteract;
import ub.host.GameWorld;

public final class GameObjects {
  private GameObjects() {
  }

  public static boolean interact(TileObject object, String action) {
    return GameWorld.offers(SceneInteract.objectActions(object), action)
        && GameWorld.send("object " + object + " option=" + action);
  }
}
