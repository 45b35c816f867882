import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PlayTest {
  @BeforeClass
  public static void start() {
    // Key -7 answers the opening prompt; StartTest checks that this reaches the title menu with no
    // music playing.
    Host.start(-7);
  }

  @Test
  public void levelOneLoadsAndAShotKillsTheDragonflyAndScores() {
    GameLevel level = Host.startGame();
    assertTrue(level.player.active);
    // Level 1 opens with a dragonfly flying straight at the player's height.
    for (int i = 0; i < 100 && level.score == 0; ++i) Host.press(-5);
    // The loop stops at 100 presses, so a miss fails here instead of hanging.
    assertEquals(2, level.score);
    // Each test ends with -7 to pause and -6 to quit, so every test leaves the host at the MENU
    // dialog.
    Host.press(-7);
    Host.waitFor(() -> Host.dialogWaiting(Dialog.TEXT));
    Host.press(-6);
    Host.waitFor(() -> Host.dialogWaiting(Dialog.MENU));
  }

  @Test
  public void aLevelPackThatFailsToLoadEndsTheGame() throws ReflectiveOperationException {
    GameLevel level = Host.startGame();
    // Advancing from level 9 asks for level10.pak, which is not there.
    Host.field(GameLevel.class, "level").setInt(level, 9);
    // The level is set before the flag, since the game may act on the flag at once.
    Host.field(GameLevel.class, "advancePending").setBoolean(level, true);
    Host.waitFor(() -> Host.dialogWaiting(Dialog.MENU));
    assertFalse(level.ready);
  }

  @Test
  public void fruitSpawnsWithinTheScreenHeightAfterTheLevelHasScrolled() throws ReflectiveOperationException {
    GameLevel level = Host.startGame();
    Host.field(GameLevel.class, "scrollX").setInt(level, GameCanvas.toFixed(300));
    // Every roll then spawns a fruit, at that number modulo the span of heights.
    Host.field(GameLevel.class, "random").set(level, new Random() {
      public int nextInt() {
        return 100001;
      }
    });
    // A fruit off the screen is dropped on the next tick, so all three can only be out together
    // on the screen.
    Sprite[] fruits = (Sprite[]) Host.field(GameLevel.class, "fruitSprites").get(level);
    int ticks = level.ticks;
    // Waiting on ticks rather than time keeps a slow host from ending the wait early.
    Host.waitFor(() -> level.ticks > ticks + 10);
    assertTrue(fruits[0].active && fruits[1].active && fruits[2].active);
    Host.field(GameLevel.class, "random").set(level, new Random());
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
    // While paused, the tick count must not move in 200 ms.
    Host.sleep(200);
    assertEquals(ticks, level.ticks);

    Host.press(-7);
    Host.waitFor(() -> level.ticks > ticks + 2);
    assertFalse(level.pauseMenuOpen);

    // The host pausing the MIDlet opens the same dialog.
    JungleFlight.instance.pauseApp();
    Host.waitFor(() -> Host.dialogWaiting(Dialog.TEXT));
    // Quitting from the pause must drop the score.
    level.score = 500;
    Host.press(-6);
    Host.waitFor(() -> Host.dialogWaiting(Dialog.MENU));
    assertEquals(0, level.score);
  }
}
