// Stand-in for the game client API, which no registry here serves: only the members this project calls.
package net.runelite.api;

import net.runelite.api.coords.WorldPoint;

public interface Actor {
  Actor getInteracting();

  int getHealthRatio();

  boolean isDead();

  WorldPoint getWorldLocation();
}
