// Stand-in for the game client API, which no registry here serves: only the members this project calls.
package net.runelite.api;

import net.runelite.api.coords.WorldPoint;
import net.runelite.api.widgets.Widget;

public interface Client {
  Widget getWidget(int packedId);

  void setVarcStrValue(int varc, String value);

  String getVarcStrValue(int varc);

  void setVarbit(int varbit, int value);

  void menuAction(int param0, int param1, MenuAction type, int id, int itemId, String option, String target);

  NPC getHintArrowNpc();

  WorldPoint getHintArrowPoint();

  WorldView getTopLevelWorldView();

  Widget getSelectedWidget();

  boolean isWidgetSelected();

  Iterable<MessageNode> getMessages();
}
