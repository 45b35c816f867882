import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A thing on screen with a set of frames, as ResourceManager.loadSpriteData gives them: the frame
 * images, their draw offsets and their collision boxes, both relative to x and y. In play x, y and
 * the velocities are fixed point (see GameCanvas.toFixed); update adds the velocity to the
 * position in whatever unit the owner uses.
 */
public class Sprite {
  public Object[] frames = null;
  
  public int x = 0;
  public int y = 0;
  public int velX = 0;
  public int velY = 0;
  public int depth = 0;
  // A still sprite shows frame kind; animated ones are drawn with kind 0.
  public byte kind = 0;
  
  public boolean visible = false;
  public boolean active = false;
  public boolean enabled = true;
  // Repeats the image across the screen, as the scrolling backdrop needs.
  public boolean looping = false;
  
  // Positions in the sequence per tick, in 512ths: 512 steps once a tick, 0 stands still.
  public int frameSpeed = 0;
  // Frame numbers to play in turn; null plays the frames in order.
  public byte[] frameSequence = null;
  public byte frameIndex = 0;
  private int frameTime = 0;
  
  public Sprite() {
  }
  
  public Sprite(Object[] frames) {
    setFrames(frames);
  }
  
  public final void setFrames(Object[] frames) {
    this.frames = frames;
    this.frameIndex = 0;
  }
  
  public final Image getImage(int frame) {
    return ((Image[]) this.frames[0])[frame];
  }
  
  public final int[] getFrameOffset(int frame) {
    return ((int[][]) this.frames[1])[frame];
  }
  
  public final int[] getBox(int frame) {
    return ((int[][]) this.frames[2])[frame];
  }
  
  public int getWidth() {
    return getImage(getFrame()).getWidth();
  }
  
  public int getHeight() {
    return getImage(getFrame()).getHeight();
  }
  
  public final int getFrame() {
    // Without a sequence, kind shifts the frame, so kind has to stay within the frame count less
    // frameIndex.
    return this.frameSequence != null ? this.frameSequence[this.frameIndex] : this.frameIndex + this.kind;
  }
  
  public void update() {
    this.x += this.velX;
    this.y += this.velY;
    
    this.frameTime += this.frameSpeed;
    // The remainder carries over, so a speed of 256 advances every second tick and 1024 advances
    // two positions a tick. The index wraps at the sequence length, or at the image count when
    // there is no sequence.
    if (this.frameTime >= 512) {
      int length = this.frameSequence != null ? this.frameSequence.length : ((Image[]) this.frames[0]).length;
      this.frameIndex = (byte) ((this.frameIndex + this.frameTime / 512) % length);
      this.frameTime %= 512;
    }
  }
  
  public void draw(Graphics g) {
    if (this.active) {
      GameCanvas canvas = GameCanvas.getInstance();
      drawAt(g, canvas.toScreenX(this.x), canvas.toScreenY(this.y));
    }
  }
  
  // Draws the current frame with its offset at the screen point x, y.
  public void drawAt(Graphics g, int x, int y) {
    int frame = getFrame();
    Image image = getImage(frame);
    int[] offset = getFrameOffset(frame);
    x += offset[0];
    y += offset[1];
    
    if (this.looping) {
      int width = image.getWidth();
      // This brings x within one width of 0, then moves it to 0 or left of it so the first tile
      // covers the left edge. With a width of 100, x = 130 becomes 30, then -70, and tiles are
      // drawn at -70, 30, 130 and so on up to the screen width.
      x %= width;
      if (x > 0) x -= width;
      for (int right = GameCanvas.getInstance().width; x < right; x += width) g.drawImage(image, x, y, 0);
    } else {
      g.drawImage(image, x, y, 0);
    }
  }
  
  // Stops the sprite at the origin, inactive; the owner places it and turns it on.
  public void reset() {
    // kind, frameSpeed and frameTime are kept.
    this.x = this.y = this.velX = this.velY = 0;
    this.frameIndex = 0;
    this.active = false;
    this.enabled = true;
  }
  
  // Turns the sprite on but disabled: it waits until its owner enables it.
  public void activate() {
    reset();
    this.active = true;
    this.enabled = false;
  }
  
  // Whether any of the current frame is on screen.
  public final boolean isAlive() {
    GameCanvas canvas = GameCanvas.getInstance();
    int[] offset = getFrameOffset(getFrame());
    int left = canvas.toScreenX(this.x) + offset[0];
    int top = canvas.toScreenY(this.y) + offset[1];
    // The screen is taken as clipX, clipY to width, height; edges are exclusive, so a frame that
    // only meets the edge counts as gone.
    return overlaps(left, top, left + getWidth(), top + getHeight(), canvas.clipX, canvas.clipY, canvas.width, canvas.height);
  }
  
  public boolean isActive() {
    return this.active && this.enabled;
  }
  
  // The gap between the two collision boxes in fixed point, the larger of the two axes; negative
  // while they overlap.
  private int distanceTo(Sprite other) {
    int[] box = getBox(getFrame());
    int[] otherBox = other.getBox(other.getFrame());
    int left = this.x + GameCanvas.toFixed(box[0]);
    int top = this.y + GameCanvas.toFixed(box[1]);
    int otherLeft = other.x + GameCanvas.toFixed(otherBox[0]);
    int otherTop = other.y + GameCanvas.toFixed(otherBox[1]);
    
    // Per axis, the gap is the larger of the two one-sided gaps, and it is negative only when the
    // boxes overlap on that axis. Taking the larger axis makes the result negative only when they
    // overlap on both. For example, 10-wide boxes with left edges at 0 and 15 are 5 apart, in
    // fixed point.
    return Math.max(Math.max(otherLeft - left - GameCanvas.toFixed(box[2]), left - otherLeft - GameCanvas.toFixed(otherBox[2])),
        Math.max(otherTop - top - GameCanvas.toFixed(box[3]), top - otherTop - GameCanvas.toFixed(otherBox[3])));
  }
  
  public final boolean isNear(Sprite other, int range) {
    // The test is strict, so with range 0 boxes whose edges merely meet do not touch.
    return distanceTo(other) < range;
  }
  
  public final boolean touches(Sprite other) {
    return isNear(other, 0);
  }
  
  /**
   * Returns the index of the nearest active sprite nearer than range, a range of 0 asking for one
   * that touches, or -1 when there is none.
   */
  public final int findNearest(Sprite[] others, int range) {
    int nearest = -1;
    for (int i = 0; i < others.length; ++i) {
      int distance;
      if (others[i].isActive() && (distance = distanceTo(others[i])) < range) {
        // The range shrinks to each match, so a later sprite must be strictly nearer; on a tie the
        // first one stays.
        range = distance;
        nearest = i;
      }
    }
    return nearest;
  }
  
  public static final boolean overlaps(int left, int top, int right, int bottom, int left2, int top2, int right2, int bottom2) {
    // The rectangles are half-open: sharing an edge is not an overlap.
    return left < right2 && left2 < right && top < bottom2 && top2 < bottom;
  }
}
