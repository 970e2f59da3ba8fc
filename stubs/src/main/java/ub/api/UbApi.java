// Stand-in for the bot host's API: only the members this project calls, worked on the stand-in game world.
package ub.api;

import java.util.function.Supplier;

import net.runelite.api.Client;

public final class UbApi {
  private static volatile Client client;
  private static volatile UbRuntime runtime;

  private UbApi() {
  }

  /** The host's part: hands over the game client and the runtime before a script starts. */
  public static void host(Client gameClient, UbRuntime scriptRuntime) {
    client = gameClient;
    runtime = scriptRuntime;
  }

  public static Client client() {
    return client;
  }

  public static UbRuntime runtime() {
    return runtime;
  }

  // The host would run these on the client thread; the stand-in runs them at once.
  public static <T> T call(Supplier<T> task) {
    return task.get();
  }

  public static void invoke(Runnable task) {
    task.run();
  }
}
