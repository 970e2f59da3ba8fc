// Stand-in for the bot host's API: only the members this project calls, worked on the stand-in game world.
package ub.api;

import java.util.List;
import java.util.Locale;

import ub.host.GameWorld;

public final class Dialogues {
  private Dialogues() {
  }

  // The dialogue on screen, hidden or not, or null.
  private static GameWorld.Dialogue dialogue() {
    GameWorld world = GameWorld.live();
    return world == null ? null : world.dialogue;
  }

  private static GameWorld.Dialogue shown() {
    GameWorld.Dialogue dialogue = dialogue();
    return dialogue == null || dialogue.hidden ? null : dialogue;
  }

  public static boolean canContinue() {
    GameWorld.Dialogue dialogue = shown();
    return dialogue != null && dialogue.canContinue;
  }

  public static boolean continuePhraseVisible() {
    GameWorld.Dialogue dialogue = shown();
    return dialogue != null && dialogue.text.toLowerCase(Locale.ROOT).contains("click here to continue");
  }

  public static boolean textPresentButHidden() {
    GameWorld.Dialogue dialogue = dialogue();
    return dialogue != null && dialogue.hidden && !dialogue.text.isBlank();
  }

  public static boolean hasOptions() {
    return !options().isEmpty();
  }

  public static List<String> options() {
    GameWorld.Dialogue dialogue = shown();
    return dialogue == null ? List.of() : dialogue.options;
  }

  /** Chooses the first option containing the text, ignoring case. */
  public static boolean chooseOption(String text) {
    String wanted = text.toLowerCase(Locale.ROOT);
    for (String option : options()) {
      if (option.toLowerCase(Locale.ROOT).contains(wanted)) return GameWorld.send("choose option '" + option + "'");
    }
    return false;
  }

  /** Clicks the dialogue's continue line, shown or hidden. */
  public static boolean clickContinue() {
    GameWorld.Dialogue dialogue = dialogue();
    return dialogue != null && !dialogue.text.isBlank() && GameWorld.send("click continue");
  }

  public static boolean continueDialogue() {
    return (canContinue() || continuePhraseVisible()) && GameWorld.send("continue dialogue");
  }
}
