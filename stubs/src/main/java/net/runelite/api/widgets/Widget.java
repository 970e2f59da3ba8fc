// Stand-in for the game client API, which no registry here serves: only the members this project calls.
package net.runelite.api.widgets;

public interface Widget {
  int getId();

  // -1 for a top-level widget, else the position among its parent's children.
  int getIndex();

  String getText();

  boolean isHidden();

  String[] getActions();

  int getItemId();

  int getOpacity();

  Widget getChild(int index);
}
