// Stand-in for the bot host's API: only the members this project calls, worked on the stand-in game world.
package ub.api;

import net.runelite.api.widgets.Widget;

import ub.host.GameWorld;

public final class DirectWidgets {
  private DirectWidgets() {
  }

  /** Clicks the first shown widget offering the action: the widget itself or one of its children. */
  public static boolean clickWithin(int packedId, String action) {
    GameWorld world = GameWorld.live();
    Widget parent = world == null ? null : world.getWidget(packedId);
    for (int child = -1; parent != null; child++) {
      Widget widget = child < 0 ? parent : parent.getChild(child);
      if (widget == null) return false;
      if (!widget.isHidden() && GameWorld.offers(widget.getActions(), action))
        return GameWorld.send("click widget=" + packedId + " child=" + child + " option=" + action);
    }
    return false;
  }
}
