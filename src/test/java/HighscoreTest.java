/*
 * Drives the high-score flow through Host. A game is ended with a set score, the congratulation
 * text is answered, and the name is edited with up and sideways moves. The table's rows and values
 * are then read back, once more after a restart that reloads the record store. All tests share one
 * MIDlet started for the class, and each returns to the title menu.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class HighscoreTest {
  @BeforeClass
  public static void start() {
    Host.start(-7);
  }

  // Ends a game with the given score, as the level does when it is over.
  private static void endGame(int score) {
    GameLevel level = Host.startGame();
    level.score = score;
    level.halt();
  }

  private static Dialog highscores() {
    return Host.open(1, Dialog.TABLE);
  }

  @Test
  public void aQualifyingScoreIsEnteredSavedAndReadBackInOrderAfterARestart() {
    endGame(650);
    Host.waitFor(() -> Host.dialogWaiting(Dialog.TEXT));
    assertTrue(Host.dialog().rows[0].startsWith("Well done!"));
    Host.press(-6);
    Host.waitFor(() -> Host.dialogWaiting(Dialog.NAME));
    Dialog entry = Host.dialog();
    assertEquals("A", entry.getEnteredName());
    // Up steps the letter forward: indexOf('A') is 0, 0 - (-1) + 27 = 28, and 28 % 27 = 1 gives
    // 'B'.
    Host.press(-1);
    Host.waitFor(() -> entry.getEnteredName().equals("B"));
    // Moving the cursor onto the end appends the first letter, so "B" becomes "BA" with the cursor
    // on the new 'A'.
    Host.press(-4);
    Host.waitFor(() -> entry.getEnteredName().equals("BA"));
    Host.press(-1);
    Host.press(-1);
    Host.waitFor(() -> entry.getEnteredName().equals("BC"));
    Host.press(-6);
    Host.waitFor(() -> Host.dialogWaiting(Dialog.MENU));

    for (int run = 0; run < 2; ++run) {
      Dialog table = highscores();
      // The new 650 lands fourth and pushes later names down one row, so the old ninth name drops
      // out.
      assertEquals("3.CHARLIE", table.rows[2]);
      assertEquals("4.BC", table.rows[3]);
      assertEquals("650", table.values[3]);
      assertEquals("5.DELTA", table.rows[4]);
      assertEquals("9.HOTEL", table.rows[8]);
      assertEquals("200", table.values[8]);
      Host.press(-7);
      Host.waitFor(() -> Host.dialogWaiting(Dialog.MENU));
      // Only the first pass exits through item 5 and restarts, so the second pass reads the table
      // saved on disk.
      if (run == 0) {
        Host.select(5);
        Host.press(-6);
        Host.waitFor(() -> JungleFlight.instance == null);
        Host.start(-7);
      }
    }
  }

  @Test
  public void aScoreEqualToTheLowestIsNotAskedFor() {
    Dialog table = highscores();
    String lowest = table.values[8];
    Host.press(-7);
    Host.waitFor(() -> Host.dialogWaiting(Dialog.MENU));
    endGame(Integer.parseInt(lowest));
    // Waits for any running dialog rather than one mode, so a wrongly shown name prompt fails the
    // next assertion instead of timing out.
    Host.waitFor(() -> Host.canvas.screen instanceof Dialog && Host.canvas.screen.running);
    assertEquals(Dialog.MENU, Host.dialog().mode);
    assertEquals(lowest, highscores().values[8]);
    Host.press(-7);
  }
}
