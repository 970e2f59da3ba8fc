// Stand-in for the bot host's API: only the members this project calls, worked on the stand-in game world.
package ub.script;

import java.util.List;

/**
 * A script the host runs: it shows name() and choices(), calls onStart(), then onLoop() again and
 * again, sleeping the milliseconds it returns, until it returns -1; then onStop().
 */
public interface UbScript {
  String name();

  String status();

  List<UbChoice> choices();

  void onStart();

  int onLoop();

  void onStop();
}
