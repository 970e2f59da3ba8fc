// Stand-in for the bot host: starts one script against the stand-in game world and runs its loop.
package ub.host;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import ub.api.UbApi;
import ub.api.UbRuntime;
import ub.script.UbChoice;
import ub.script.UbScript;

public final class ScriptHost {
  private ScriptHost() {
  }

  /** Arguments: script class, world file, then a number of loops and choices as label=value. */
  public static void main(String[] args) throws Exception {
    if (args.length < 2) {
      System.err.println("usage: ScriptHost <script class> <world.json> [loops] [label=value ...]");
      System.exit(2);
    }
    UbScript script = (UbScript) Class.forName(args[0]).getDeclaredConstructor().newInstance();
    UbApi.host(GameWorld.of(Files.readString(Path.of(args[1]))), new UbRuntime());
    int loops = Integer.MAX_VALUE;
    Map<String, String> given = new HashMap<>();
    for (int i = 2; i < args.length; i++) {
      int split = args[i].indexOf('=');
      if (split < 0) loops = Integer.parseInt(args[i]);
      else given.put(args[i].substring(0, split), args[i].substring(split + 1));
    }
    for (UbChoice choice : script.choices()) {
      choice.onChange().accept(given.getOrDefault(choice.label(), choice.defaultValue()));
    }
    System.out.println("[host] script " + script.name());
    script.onStart();
    for (int i = 0; i < loops; i++) {
      int delay = script.onLoop();
      if (delay < 0) break;
      Thread.sleep(delay);
    }
    script.onStop();
    System.out.println("[host] status " + script.status());
  }
}
