import javax.microedition.lcdui.Graphics;

/**
 * A screen that GameCanvas.showScreen runs: update once a tick and paint once a frame, until
 * running is cleared.
 */
public abstract class Screen {
  /**
   * Volatile so that a clear made on another thread is seen by the running loop.
   */
  public volatile boolean running = false;
  // Set by GameCanvas.showScreen once the loop has ended.
  public volatile boolean stopped = false;
  public boolean visible = true;
  
  public void update() {
  }
  
  public abstract void paint(Graphics g);
  
  public int getBackgroundColor() {
    return 0xFFFFFF;
  }
  
  /**
   * Ends the loop after the current tick, without choosing anything.
   */
  public void stop() {
    this.running = false;
  }
}
