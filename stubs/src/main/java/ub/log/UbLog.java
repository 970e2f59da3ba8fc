// Stand-in for the bot host's API: only the members this project calls, worked on the stand-in game world.
package ub.log;

public final class UbLog {
  private UbLog() {
  }

  public static void script(String line) {
    System.out.println("[script] " + line);
  }
}
