// Stand-in for the bot host's API: only the members this project calls, worked on the stand-in game world.
package ub.script;

import java.util.function.Consumer;

/** A setting the host shows before the start; the host hands the value given to onChange. */
public record UbChoice(String label, String description, String defaultValue, Consumer<String> onChange) {
  public static UbChoice text(String label, String description, String defaultValue, Consumer<String> onChange) {
    return new UbChoice(label, description, defaultValue, onChange);
  }
}
