/*
 * Starts the host once for the class, then both tests read the dialog it leaves open: one checks
 * the title menu's rows and that no music plays, the other paints the menu's owner into an image
 * and samples two pixels.
 */
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class StartTest {
  @BeforeClass
  public static void start() {
    Host.start(-7);
  }

  @Test
  public void noAtThePromptLeadsThroughTheSplashToTheTitleMenuWithoutMusic() {
    Dialog menu = Host.dialog();
    assertTrue(menu.owner instanceof Scene);
    assertEquals("Start", menu.rows[0]);
    assertEquals("Exit", menu.rows[5]);
    assertFalse(ResourceManager.getInstance().getFlag(1));
    assertFalse(Host.musicPlaying());
  }

  @Test
  public void theTitleSceneDrawsTheTileGridOverTheBackdrop() {
    Image image = Image.createImage(Host.canvas.width, Host.canvas.height);
    // The owner is painted into an off-screen image so its pixels can be read back.
    Host.dialog().owner.paint(image.getGraphics());
    int[] pixel = new int[1];
    // The top row of level 1 is leaves (tile 2), the middle of the screen the backdrop.
    image.getRGB(pixel, 0, 1, 5, 5, 1, 1);
    // Masking with 0xFFFFFF drops the alpha byte, so only the colour is compared.
    assertEquals(0x2F5D2A, pixel[0] & 0xFFFFFF);
    image.getRGB(pixel, 0, 1, 5, 100, 1, 1);
    assertEquals(0x6B8E4E, pixel[0] & 0xFFFFFF);
  }
}
