import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Runs the MIDlet in MicroEmulator's window-less host, as the phone would, and presses its keys
 * through GameCanvas's key handlers (codes: -6 left soft key, -7 right soft key, -5 fire, -1 up,
 * -2 down).
 */
final class Host {
  static GameCanvas canvas;

  // Record stores are kept on disk, under a home of each test JVM's own, so a restart finds them.
  static {
    try {
      // Record stores live under user.home, so each test JVM starts with none of its own.
      System.setProperty("user.home", Files.createTempDirectory("home").toString());
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  // Starts the MIDlet and answers the splash's sound prompt with the given soft key.
  static void start(int soundKey) {
    // "--rms file" writes the records to disk, where a restart of the MIDlet finds them.
    Headless.main(new String[] { "--usesystemclassloader", "--rms", "file", "--propertiesjad", "target/JungleFlight.jad", "JungleFlight" });
    // The canvas is read as it stands: the test thread has no display of its own to ask.
    waitFor(() -> (canvas = (GameCanvas) staticField(GameCanvas.class, "instance")) != null && canvas.screen instanceof SplashScreen);
    press(soundKey);
    // After the prompt, the title menu must be up and running.
    waitFor(() -> dialogWaiting(Dialog.MENU));
  }

  static boolean dialogWaiting(int mode) {
    // running is checked so the dialog is waiting for keys and not just left as the current
    // screen.
    return canvas.screen instanceof Dialog && canvas.screen.running && dialog().mode == mode;
  }

  static Dialog dialog() {
    return (Dialog) canvas.screen;
  }

  // Moves the title menu to an item with up and down.
  static void select(int item) {
    while (dialog().getSelected() != item) press(dialog().getSelected() < item ? -2 : -1);
  }

  // Chooses a title menu item and waits for the dialog it opens.
  static Dialog open(int item, int mode) {
    select(item);
    // The left soft key chooses the selected item.
    press(-6);
    waitFor(() -> dialogWaiting(mode));
    return dialog();
  }

  static GameLevel startGame() {
    select(0);
    press(-6);
    // Waits for the first tick, so the level is playing before the test acts on it.
    waitFor(() -> canvas.screen instanceof GameLevel && GameLevel.getInstance().ready && GameLevel.getInstance().ticks > 0);
    return GameLevel.getInstance();
  }

  static boolean musicPlaying() {
    // Music is counted as playing while SoundPlayer has a current player.
    return staticField(SoundPlayer.class, "current") != null;
  }

  static Object staticField(Class<?> type, String name) {
    try {
      return field(type, name).get(null);
    } catch (ReflectiveOperationException e) {
      throw new RuntimeException(e);
    }
  }

  static Field field(Class<?> type, String name) throws NoSuchFieldException {
    Field field = type.getDeclaredField(name);
    // The fields read are private.
    field.setAccessible(true);
    return field;
  }

  static void waitFor(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 60000;
    while (!condition.getAsBoolean()) {
      // Fails the test after 60 seconds rather than hanging.
      assertTrue("timed out", System.currentTimeMillis() < end);
      sleep(5);
    }
  }

  // A tap, pressed and released within a frame, then time for a frame or two to act on it.
  static void press(int keyCode) {
    hold(keyCode, 0);
  }

  static void hold(int keyCode, int millis) {
    // The key handlers are called straight from the test thread.
    canvas.keyPressed(keyCode);
    sleep(millis);
    canvas.keyReleased(keyCode);
    // Gives the loop time to see the release, which is what dialogs act on.
    sleep(150);
  }

  static void sleep(int millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }
}
