import org.junit.Test;

import static org.junit.Assert.assertNull;

public class ExitTest {
  @Test
  public void exitDestroysTheMidletOnceItsThreadHasEnded() {
    // Sound is refused at the prompt, then title item 5 is chosen with the left soft key.
    Host.start(-7);
    Host.select(5);
    Host.press(-6);
    // destroyApp clears the instance only after the game thread has finished.
    Host.waitFor(() -> JungleFlight.instance == null);
    // The level's instance is gone as well once the MIDlet has been destroyed.
    assertNull(GameLevel.getInstance());
  }
}
