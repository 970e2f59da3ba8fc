// Stand-in for the bot host's API: only the members this project calls, worked on the stand-in game world.
package ub.api.walking;

import java.util.List;

import net.runelite.api.TileObject;
import net.runelite.api.coords.WorldPoint;

import ub.host.GameWorld;

public final class SceneInteract {
  private SceneInteract() {
  }

  /** The objects on the player's plane within the radius of the player. */
  public static List<TileObject> nearbyObjects(int radius) {
    GameWorld world = GameWorld.live();
    WorldPoint self = world == null ? null : world.player;
    if (self == null) return List.of();
    return world.objects.stream()
        .filter(o -> o.tile != null && o.tile.getPlane() == self.getPlane() && self.distanceTo(o.tile) <= radius)
        .map(TileObject.class::cast)
        .toList();
  }

  public static String objectName(TileObject object) {
    return object instanceof GameWorld.SceneObject known ? known.name : null;
  }

  public static String[] objectActions(TileObject object) {
    return object instanceof GameWorld.SceneObject known ? known.actions : new String[0];
  }
}
