// Stand-in for the bot host's API: only the members this project calls, worked on the stand-in game world.
package ub.api;

import java.awt.Point;

import net.runelite.api.NPC;
import net.runelite.api.widgets.Widget;

// The stand-in has no game canvas, so the mouse is never ready and has nowhere to point.
public final class Mouse {
  private Mouse() {
  }

  public static boolean ready() {
    return false;
  }

  public static Point canvas(Widget widget) {
    return null;
  }

  public static Point canvas(NPC npc) {
    return null;
  }

  public static void move(Point point) {
  }
}
