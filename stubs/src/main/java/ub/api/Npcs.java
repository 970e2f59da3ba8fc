// Stand-in for the bot host's API: only the members this project calls, worked on the stand-in game world.
package ub.api;

import net.runelite.api.NPC;

import ub.host.GameWorld;

public final class Npcs {
  private Npcs() {
  }

  public static String[] actions(NPC npc) {
    return npc instanceof GameWorld.Npc known ? known.actions : new String[0];
  }

  public static boolean interact(NPC npc, String option) {
    return GameWorld.offers(actions(npc), option) && GameWorld.send("npc " + npc + " option=" + option);
  }

  public static boolean interactViaCanvas(NPC npc, String option) {
    return GameWorld.offers(actions(npc), option)
        && GameWorld.send("npc via canvas " + npc + " option=" + option);
  }
}
