import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PlayTest {
  @BeforeClass
  public static void start() {
    Host.start(-7);
  }

  @Test
  public void levelOneLoadsAndAShotKillsTheDragonflyAndScores() {
    GameLevel level = Host.startGame();
    assertTrue(level.player.active);
    // Level 1 opens with a dragonfly flying straight at the player's height.
    for (int i = 0; i < 100 && level.score == 0; ++i) Host.press(-5);
    assertEquals(2, level.score);
    Host.press(-7);
    Host.waitFor(() -> Host.dialogWaiting(Dialog.TEXT));
    Host.press(-6);
    Host.waitFor(() -> Host.dialogWaiting(Dialog.MENU));
  }

  @Test
  public void pauseResumesAndExitsWithNoScore() {
    GameLevel level = Host.startGame();
    Host.press(-7);
    Host.waitFor(() -> Host.dialogWaiting(Dialog.TEXT));
    assertTrue(level.pauseMenuOpen);
    assertEquals(level, Host.dialog().owner);
    // With the sound off, losing a life plays nothing.
    level.player.takeDamage(level.player.health);
    assertFalse(Host.musicPlaying());
    int ticks = level.ticks;
    Host.sleep(200);
    assertEquals(ticks, level.ticks);

    Host.press(-7);
    Host.waitFor(() -> level.ticks > ticks + 2);
    assertFalse(level.pauseMenuOpen);

    // The host pausing the MIDlet opens the same dialog.
    JungleFlight.instance.pauseApp();
    Host.waitFor(() -> Host.dialogWaiting(Dialog.TEXT));
    level.score = 500;
    Host.press(-6);
    Host.waitFor(() -> Host.dialogWaiting(Dialog.MENU));
    assertEquals(0, level.score);
  }
}
