// Stand-in for the game client API, which no registry here serves: only the members this project calls.
package net.runelite.api;

public interface NPC extends Actor {
  int getId();

  int getIndex();
}
