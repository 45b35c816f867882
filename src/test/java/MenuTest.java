/*
 * Checks the title menu after sound is answered yes at start-up. It covers the title music, a game
 * stopping it, key navigation with wrap-around, the scrolling high-score table, the wrapped
 * instructions, the about text and the sound option. One MIDlet runs for the whole class, and
 * every test leaves it at the title menu.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MenuTest {
  @BeforeClass
  public static void start() {
    Host.start(-6);
  }

  @Test
  public void yesAtThePromptStartsTheTitleMusic() {
    assertTrue(ResourceManager.getInstance().getFlag(1));
    assertTrue(Host.musicPlaying());
  }

  @Test
  public void aGameStartedWithSoundOnStopsTheTitleMusicAndPlaysItsSounds() {
    GameLevel level = Host.startGame();
    assertFalse(Host.musicPlaying());
    Host.press(-7);
    Host.waitFor(() -> Host.dialogWaiting(Dialog.TEXT));
    // With the pause text up, the player loses all health, and the title music is expected again.
    level.player.takeDamage(level.player.health);
    assertTrue(Host.musicPlaying());
    Host.press(-6);
    Host.waitFor(() -> Host.dialogWaiting(Dialog.MENU));
  }

  @Test
  public void upAndDownAlsoTwoAndEightMoveThroughTheItems() {
    Host.select(0);
    // Up from the first item wraps to the last: (0 - 1 + 6) % 6 = 5.
    Host.press(-1);
    Host.waitFor(() -> Host.dialog().getSelected() == 5);
    // Key 50 acts as up, moving from 5 to 4.
    Host.press(50);
    Host.waitFor(() -> Host.dialog().getSelected() == 4);
    Host.press(56);
    // Key 56 moves down to 5, then down wraps to 0: (5 + 1 + 6) % 6 = 0.
    Host.press(-2);
    Host.waitFor(() -> Host.dialog().getSelected() == 0);
  }

  @Test
  public void highscoresShowNineRowsThatScrollAndBackReturns() {
    Dialog table = Host.open(1, Dialog.TABLE);
    assertEquals(9, table.rows.length);
    assertEquals("1.ALPHA", table.rows[0]);
    assertEquals("900", table.values[0]);
    assertEquals("9.INDIA", table.rows[8]);
    // Holding down scrolls two pixels a tick, and scroll stays above 0 only because nine rows
    // overflow the box.
    Host.hold(-2, 300);
    assertTrue(table.scroll > 0);
    Host.press(-7);
    Host.waitFor(() -> Host.dialogWaiting(Dialog.MENU));
    // Leaving the table keeps the menu on the item that opened it.
    assertEquals(1, Host.dialog().getSelected());
  }

  @Test
  public void instructionsShowTheWrappedText() {
    Dialog text = Host.open(2, Dialog.TEXT);
    assertTrue(text.rows.length > 5);
    // Every wrapped line must fit the box width of 90 less both borders.
    for (int i = 0; i < text.rows.length; ++i) assertTrue(Host.canvas.stringWidth(text.rows[i], 0) <= 90 - text.border * 2);
    Host.press(-7);
    Host.waitFor(() -> Host.dialogWaiting(Dialog.MENU));
  }

  @Test
  public void aboutEndsWithTheVersionOfTheDescriptor() {
    Dialog text = Host.open(3, Dialog.TEXT);
    assertEquals("Version 1.0.0", text.rows[text.rows.length - 1]);
    Host.press(-7);
    Host.waitFor(() -> Host.dialogWaiting(Dialog.MENU));
  }

  @Test
  public void optionsTurnTheSoundAndTheTitleMusicOffAndOn() {
    ResourceManager resources = ResourceManager.getInstance();
    Dialog panel = Host.open(4, Dialog.PANEL);
    boolean on = resources.getFlag(1);
    Host.press(-5);
    // Fire flips the flag, the shown value and the title music together.
    Host.waitFor(() -> panel.values[0].equals(on ? "No" : "Yes"));
    assertEquals(!on, resources.getFlag(1));
    assertEquals(!on, Host.musicPlaying());
    // A second key the panel reacts to flips everything back.
    Host.press(-4);
    Host.waitFor(() -> panel.values[0].equals(on ? "Yes" : "No"));
    assertEquals(on, resources.getFlag(1));
    assertEquals(on, Host.musicPlaying());
    Host.press(-7);
    Host.waitFor(() -> Host.dialogWaiting(Dialog.MENU));
  }
}
