// Stand-in for the bot host's API: only the members this project calls, worked on the stand-in game world.
package ub.api;

public final class UbRuntime {
  public void setFlag(String name, boolean value) {
    System.out.println("[host] flag " + name + "=" + value);
  }
}
