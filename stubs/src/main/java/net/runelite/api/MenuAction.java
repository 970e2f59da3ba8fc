// Stand-in for the game client API, which no registry here serves: only the members this project calls.
package net.runelite.api;

public enum MenuAction {
  WIDGET_TYPE_1,
  WIDGET_TARGET,
  WIDGET_TARGET_ON_NPC,
  WIDGET_CONTINUE,
  CC_OP,
  CC_OP_LOW_PRIORITY
}
