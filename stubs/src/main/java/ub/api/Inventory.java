// Stand-in for the bot host's API: only the members this project calls, worked on the stand-in game world.
package ub.api;

import java.util.Arrays;

import net.runelite.api.TileObject;

import ub.host.GameWorld;

public final class Inventory {
  private Inventory() {
  }

  public static boolean contains(int itemId) {
    GameWorld world = GameWorld.live();
    return world != null && Arrays.stream(world.inventory).anyMatch(id -> id == itemId);
  }

  public static boolean useOn(int itemId, TileObject object) {
    return contains(itemId) && object != null && GameWorld.send("use item " + itemId + " on object " + object);
  }

  public static boolean useOn(int itemId, int otherItemId) {
    return contains(itemId) && contains(otherItemId)
        && GameWorld.send("use item " + itemId + " on item " + otherItemId);
  }

  public static boolean equip(int itemId) {
    return contains(itemId) && GameWorld.send("equip item " + itemId);
  }
}
