import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The rules play rests on, tried on objects of the test's own while a game stands paused.
 */
public class RulesTest {
  private static GameLevel level;
  private static GameCanvas canvas;
  private static ResourceManager resources;

  @BeforeClass
  public static void pauseAGame() throws IOException {
    // While paused, the game's loop leaves the shared level and player to the tests.
    Host.start(-7);
    level = Host.startGame();
    Host.press(-7);
    Host.waitFor(() -> Host.dialogWaiting(Dialog.TEXT));
    canvas = Host.canvas;
    resources = ResourceManager.getInstance();
    resources.openPack("/res/game.pak", false);
  }

  @Test
  public void aTileGridTakesOnlyItsSizeAndOneByteACell() {
    Object[] tiles = JungleFlight.instance.tileFrames;
    // Four header bytes give rows then columns, here 3 and 5, so 4 + 15 = 19 bytes; 18 is one
    // short.
    new TileGrid(tiles, new byte[] { 0, 3, 0, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
    try {
      new TileGrid(tiles, new byte[] { 0, 3, 0, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
      fail();
    } catch (RuntimeException expected) {
    }
  }

  @Test
  public void tilesPushASpriteOutTheShortestOpenWayAndStopIt() {
    // One row of three 16-pixel cells with a tile in the first, and a tile-sized sprite
    // overlapping it by 12 pixels from the left.
    TileGrid grid = new TileGrid(JungleFlight.instance.tileFrames, new byte[] { 0, 1, 0, 3, 1, 0, 0 });
    Sprite sprite = new Sprite(JungleFlight.instance.tileFrames);
    int far = GameCanvas.toFixed(1000);
    sprite.x = GameCanvas.toFixed(-4);
    sprite.velX = 256;
    // Limits are left, top, right, bottom. Getting out is 12 px to the left, 20 to the right and
    // 16 up or down, so it goes left.
    assertTrue(grid.pushApart(sprite, -far, -far, far, far));
    assertEquals(GameCanvas.toFixed(-16), sprite.x);
    assertEquals(0, sprite.velX);

    // With the way left past its limit, it goes down instead.
    sprite.x = GameCanvas.toFixed(-4);
    sprite.velY = 256;
    // Ending at -16 would pass the left limit of -10, so it takes the next shortest way, 16, and
    // goes down rather than up.
    assertTrue(grid.pushApart(sprite, GameCanvas.toFixed(-10), -far, far, far));
    assertEquals(GameCanvas.toFixed(-4), sprite.x);
    assertEquals(GameCanvas.toFixed(16), sprite.y);
    assertEquals(0, sprite.velY);

    // Overlapping it by 4 pixels from the right, it goes right, unless that passes the right limit.
    sprite.x = GameCanvas.toFixed(12);
    sprite.y = 0;
    assertTrue(grid.pushApart(sprite, -far, -far, far, far));
    assertEquals(GameCanvas.toFixed(16), sprite.x);
    sprite.x = GameCanvas.toFixed(12);
    // At 16 its right edge is 32, past the limit of 30, so it goes down instead.
    assertTrue(grid.pushApart(sprite, -far, -far, GameCanvas.toFixed(30), far));
    assertEquals(GameCanvas.toFixed(12), sprite.x);
    assertEquals(GameCanvas.toFixed(16), sprite.y);
  }

  @Test
  public void theLevelsLimitsOnTilePushesFollowTheScroll() {
    // Level 1 has a tile at column 22 of rows 1 and 2: x 352 to 368, y 16 to 48. The level's paint
    // also sets the offset, so it is held off for a frame first.
    level.ready = false;
    Host.sleep(100);
    int offsetX = canvas.offsetX;
    canvas.offsetX = 300;
    Sprite sprite = new Sprite(JungleFlight.instance.tileFrames);
    sprite.x = GameCanvas.toFixed(364);
    sprite.y = GameCanvas.toFixed(24);
    // Overlapping the tile by 4 from the right, it goes right to 368, which the offset of 300
    // keeps inside the limits.
    assertTrue(level.resolveCollision(sprite));
    // These are restored before the asserts, so a failing assert still leaves them restored.
    canvas.offsetX = offsetX;
    level.ready = true;
    assertEquals(GameCanvas.toFixed(368), sprite.x);
    assertEquals(GameCanvas.toFixed(24), sprite.y);
  }

  @Test
  public void anEnemyWaitsOffScreenThenAttacksWhenNearAndHurtsByItsVariant() {
    Enemy monkey = Enemy.create((byte) 2, (byte) 1, Enemy.loadImages());
    monkey.activate();
    monkey.x = canvas.toFixedX(canvas.width + 10);
    monkey.y = level.player.y;
    monkey.update();
    assertFalse(monkey.isActive());

    monkey.x = canvas.toFixedX(canvas.width - 30);
    monkey.update();
    assertTrue(monkey.isActive());
    assertEquals(1, monkey.state);
    assertEquals(0, monkey.getDamage());

    monkey.x = level.player.x;
    monkey.update();
    assertEquals(2, monkey.state);
    // While attacking, variant 1 hurts for 6.
    assertEquals(6, monkey.getDamage());
    // The walk steps a frame a tick at speed 512 and reaches the throw at position 7.
    for (int i = 0; i < 7; ++i) monkey.update();
    assertEquals(7, monkey.frameIndex);
  }

  @Test
  public void anEnemyDiesOfDamageEqualToItsHealthThenFallsAndRetiresOffTheLeft() {
    Enemy parrot = Enemy.create((byte) 3, (byte) 0, Enemy.loadImages());
    parrot.activate();
    parrot.x = canvas.toFixedX(canvas.centerX);
    parrot.update();
    parrot.takeDamage(1);
    assertTrue(parrot.isActive());
    parrot.takeDamage(1);
    assertEquals(3, parrot.state);
    assertFalse(parrot.isActive());
    assertEquals(10, parrot.getScore());
    int velY = parrot.velY;
    parrot.update();
    // Once dead it falls, gaining 92 of vertical speed each update.
    assertEquals(velY + 92, parrot.velY);

    parrot.x = canvas.toFixedX(-100);
    parrot.update();
    assertEquals(4, parrot.state);
  }

  @Test
  public void thePlayerIsHurtThenLosesALifeAndOnTheLastKeepsNoHealth() {
    Player player = new Player(resources);
    player.reset();
    player.takeDamage(3);
    assertEquals(5, player.health);
    assertEquals(3, player.lives);
    assertTrue(player.isBusy());
    // Damage equal to the health left costs a life and refills health to 8.
    player.takeDamage(5);
    assertEquals(2, player.lives);
    assertEquals(8, player.health);
    player.lives = 1;
    player.takeDamage(8);
    assertEquals(0, player.lives);
    assertEquals(0, player.health);
  }

  @Test
  public void aShotEndsWhenItHitsOrLeavesTheScreen() {
    Shooter shot = new Shooter(resources);
    shot.fire(level.player.x, level.player.y, 0);
    assertTrue(shot.isReady());
    // Reading the damage counts as the hit and ends the shot.
    assertEquals(1, shot.getDamage());
    assertFalse(shot.isReady());

    shot.fire(canvas.toFixedX(canvas.width - 30), level.player.y, 4);
    for (int i = 0; i < 3; ++i) shot.update();
    assertFalse(shot.isReady());
    shot.fire(level.player.x, level.player.y, 2);
    assertEquals(2, shot.getDamage());
  }
}
