// Stand-in for the game client API, which no registry here serves: only the members this project calls.
package net.runelite.api.coords;

public final class WorldPoint {
  private final int x, y, plane;

  public WorldPoint(int x, int y, int plane) {
    this.x = x;
    this.y = y;
    this.plane = plane;
  }

  public int getX() {
    return x;
  }

  public int getY() {
    return y;
  }

  public int getPlane() {
    return plane;
  }

  /** Tiles apart: the larger of the x and y differences. */
  public int distanceTo(WorldPoint other) {
    // Ignores the plane, unlike RuneLite, which gives Integer.MAX_VALUE across planes.
    return Math.max(Math.abs(other.x - x), Math.abs(other.y - y));
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof WorldPoint point && point.x == x && point.y == y && point.plane == plane;
  }

  @Override
  public int hashCode() {
    return (x * 31 + y) * 31 + plane;
  }

  @Override
  public String toString() {
    return "(" + x + ", " + y + ", " + plane + ")";
  }
}
