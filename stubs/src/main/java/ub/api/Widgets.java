// Stand-in for the bot host's API: only the members this project calls, worked on the stand-in game world.
package ub.api;

import net.runelite.api.widgets.Widget;

import ub.host.GameWorld;

public final class Widgets {
  private Widgets() {
  }

  public static boolean isVisible(int packedId) {
    GameWorld world = GameWorld.live();
    Widget widget = world == null ? null : world.getWidget(packedId);
    return widget != null && !widget.isHidden();
  }

  public static boolean hasAction(Widget widget, String action) {
    return widget != null && GameWorld.offers(widget.getActions(), action);
  }
}
