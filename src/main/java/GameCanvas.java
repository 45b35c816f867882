/*
 * Provides one shared full-screen canvas that runs a screen's frame loop, turns key events into
 * per-frame bit masks, converts between fixed-point positions and screen pixels, and draws text,
 * framed text, faded lines and a loading bar. getInstance creates and shows the canvas and waits
 * until the display has switched to it before sizing the viewport. showScreen drives frames on the
 * calling thread: it snapshots keys, updates the screen, requests a repaint and waits until paint
 * clears repaintRequested. keyPressed and keyReleased run on the event thread and share the key
 * masks with updateKeys under the object lock.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas {
  /**
   * Holds x, y, width and height of the drawable area; initViewport fills it and paint uses it as
   * the clip.
   */
  public final int[] clipBounds = new int[4];
  
  public int centerX = 0;
  public int centerY = 0;
  
  public int clipX = 0;
  public int clipY = 0;
  
  public int width  = 0;
  public int height = 0;
  
  public int offsetX = 0;
  public int offsetY = 0;
  
  public int backgroundColor = 0xFFFFFF;
  
  /**
   * A value of -1 hides the loading bar; paint draws the bar only when this is above 0 and reads
   * it as a percentage of the bar width.
   */
  public int  progress = -1;
  private String loadingText = null;
  
  private static GameCanvas instance = null;
  
  public Screen screen = null;
    
  /**
   * pressedKeys gathers held keys; releasedKeys holds keys released since the last frame and not
   * pressed again; pendingReleases holds every release since the last frame.
   */
  private int pressedKeys = 0;
  private int releasedKeys = 0;
  private int pendingReleases = 0;
  
  /**
   * Snapshot that a screen reads during update, refreshed once per frame by updateKeys.
   */
  public int keysDown = 0;
  public int keysReleased = 0;
  
  /**
   * Set by the frame loop thread and cleared by paint; volatile so the spin in showScreen sees
   * paint's write.
   */
  public volatile boolean repaintRequested = false;
  
  /**
   * -1 forces applyFont to set the font again; paint resets it so the first text drawn in each
   * frame sets the font on that Graphics.
   */
  public int lastFontIndex = -1;
  /**
   * Indexed by font id, so id must be 0 to 3; only id 1 draws a frame around text.
   */
  private boolean[] shadowFlags = {
      false, true, false, false
  };
  
  public Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);

  /**
   * Must run after JungleFlight.instance is set. Spinning until the display reports this canvas as
   * current lets initViewport read the size of the shown canvas.
   */
  public static final GameCanvas getInstance() {
    if (instance == null) {
      instance = new GameCanvas();
      Display display = Display.getDisplay(JungleFlight.instance);
      display.setCurrent(instance);
      while (display.getCurrent() != instance) Thread.yield();
      instance.initViewport();
    }
    return instance;
  }
  
  /**
   * Stops the active screen and drops the instance, so the next getInstance builds a fresh canvas.
   */
  public static final void release() {
    if (instance != null) {
      if (instance.screen != null) { instance.screen.stop(); instance.screen = null; }
      Display.getDisplay(JungleFlight.instance).setCurrent(null);
      instance = null;
    }
  }
  
  /**
   * Losing visibility asks a running level to pause, unless its pause menu is already open.
   */
  public final void hideNotify() {
    GameLevel levelInstance = GameLevel.getInstance();
    if (levelInstance != null && !levelInstance.pauseMenuOpen) levelInstance.pauseRequested = true;
    
    super.hideNotify();
  }
  
  /**
   * Blocks until the screen clears running; nested calls restore the previous screen on return.
   * Each frame takes about 50 ms plus the wait for paint.
   */
  public final void showScreen(Screen screen) {
    Screen prevScreen = this.screen;
    this.screen = screen;
    
    screen.stopped = false;
    screen.running = true;
    while (screen.running) {
      updateKeys();
      screen.update();
      
      // paint draws the screen only while the flag is true, and the loop waits for paint to clear
      // it, so update and paint alternate instead of overlapping.
      setRepaintRequested(true);
      try {
        Thread.sleep(50L);
      } catch (InterruptedException e) {}
      while (this.repaintRequested) Thread.yield();
    }
    screen.stopped = true;
    this.screen = prevScreen;
  }
  
  /**
   * The same font is set for every id; the id only decides whether setFont is skipped.
   */
  public final void applyFont(Graphics g, int id) {
    if (id != this.lastFontIndex) {
      this.lastFontIndex = id;
      g.setFont(this.font);
    }
  }
  
  public final int stringWidth(String s, int id) {
    return this.font.stringWidth(s);
  }
  
  /**
   * Every font id uses a fixed line height of 10 pixels.
   */
  public final int lineHeight(int id) {
    return 10;
  }
  
  public final void setProgress(int value, boolean immediate) {
    if (this.progress != value) {
      this.progress = value;
      // Repaints with the flag false, so paint redraws the bar without calling the screen's paint.
      if (immediate) setRepaintRequested(false);
    }
  }
  
  public final void setLoadingText(int value, String text, boolean immediate) {
    // The text is stored even when the progress value is unchanged and no repaint follows.
    this.loadingText = text;
    setProgress(value, immediate);
  }
  
  public final void initViewport() {
    this.clipBounds[0] = this.clipX = 0;
    this.clipBounds[1] = this.clipY = 0;
    
    this.clipBounds[2] = this.width  = getWidth();
    this.clipBounds[3] = this.height = getHeight();
    
    this.centerX = this.width / 2;
    this.centerY = this.height / 2;
    
    this.offsetX = 0;
    this.offsetY = 0;
    
    // Clearing the masks keeps keys held before a viewport reset from carrying into the next
    // frame.
    this.pressedKeys = this.releasedKeys = 0;
    this.keysDown = this.keysReleased = 0;
  }
  
  // Maps a device key code to its bit in the key masks.
  public static final int keyCodeToMask(int code) {
    // Device codes -1 to -5 share bits with keypad keys 2, 4, 6, 8 and 5, so either source sets
    // the same direction or fire bit; unknown codes return 0 and set nothing.
    switch (code) {
      case -7: return 1024;
      case -6: return 512;
      case -5:
      case KEY_NUM5: return 256;
      case -4:
      case KEY_NUM6: return 32;
      case -3:
      case KEY_NUM4: return 4;
      case -2:
      case KEY_NUM8: return 64;
      case -1:
      case KEY_NUM2: return 2;
      case KEY_NUM1: return 2048;
      case KEY_NUM3: return 8192;
      case KEY_NUM7: return 4096;
      case KEY_NUM9: return 16384;
      default: return 0;
    }
  }
  
  /**
   * A release marks the key in both masks; a later press in the same frame clears it from
   * releasedKeys only.
   */
  public final synchronized void keyReleased(int code) {
    int mask = keyCodeToMask(code);
    this.releasedKeys = this.releasedKeys | mask;
    this.pendingReleases = this.pendingReleases | mask;
  }
  
  public final synchronized void keyPressed(int code) {
    int mask = keyCodeToMask(code);
    this.pressedKeys = this.pressedKeys | mask;
    // A press after a release in the same frame keeps the key held, while pendingReleases still
    // reports the release.
    if ((this.releasedKeys & mask) != 0) this.releasedKeys = this.releasedKeys & ~mask;
  }
  
  /**
   * Example: key 4 pressed and released within one frame gives keysDown 4 and keysReleased 4 for
   * that frame, so a quick tap is not lost, and pressedKeys no longer holds 4 afterwards.
   */
  private synchronized void updateKeys() {
    this.keysDown  = this.pressedKeys;
    this.keysReleased = this.pendingReleases;
    
    this.pressedKeys = this.pressedKeys & ~this.releasedKeys;
    this.releasedKeys = this.pendingReleases = 0;
  }
  
  // Positions are kept in fixed point with 8 fractional bits.
  public static final int fromFixed(int fixed) {
    // Arithmetic shift floors: 384 gives 1 and -1 gives -1.
    return fixed >> 8;
  }
  
  public static final int toFixed(int simple) {
    return simple << 8;
  }
  
  public final int toScreenX(int value) {
    // Example: value 2560 with offsetX 4 gives pixel 10 - 4 = 6.
    return fromFixed(value) - this.offsetX;
  }

  public final int toScreenY(int value) {
    return fromFixed(value) - this.offsetY;
  }
  
  public final int toFixedX(int value) {
    // Inverse of toScreenX: pixel 6 with offsetX 4 gives 2560.
    return toFixed(value + this.offsetX);
  }

  public final int toFixedY(int value) {
    return toFixed(value + this.offsetY);
  }
  
  private void setRepaintRequested(boolean value) {
    this.repaintRequested = value;
    // repaint only queues a paint; paint clears the flag later on the painting thread.
    repaint();
  }
  
  public final void paint(Graphics g) {
    int x, y, w, h;
    try {
      this.lastFontIndex = -1;
      g.setClip(this.clipBounds[0], this.clipBounds[1], this.clipBounds[2], this.clipBounds[3]);
      
      if (this.screen != null) {
        // Repaints not requested by the frame loop skip the screen and only redraw the bar, using
        // the screen's background colour for it.
        if (this.repaintRequested) this.screen.paint(g);
        g.setColor(this.screen.getBackgroundColor());
      } else {
        g.setColor(this.backgroundColor);
        g.fillRect(this.clipBounds[0], this.clipBounds[1], this.clipBounds[2], this.clipBounds[3]);
        g.setColor(0x808080);
      }
      
      if (this.progress > 0) {
        g.setClip(this.clipBounds[0], this.clipBounds[1], this.clipBounds[2], this.clipBounds[3]);
        
        // Example with width 128, height 160, clipX 0: outline at (5,140) size 117x11, fill at
        // (7,142) of height 8 and width 114*progress/100, so 50 gives 57.
        x = this.clipX + 5;
        y = this.height - 20;
        h = 11;
        w = this.width - this.clipX - 11;
        
        g.drawRect(x, y, w, h);
        
        x += 2;
        y += 2;
        w -= 3;  
        h -= 3;
        
        g.fillRect(x, y, w * this.progress / 100, h);
        // The text sits 22 pixels above the bottom edge minus a line height, just above the bar.
        if (this.loadingText != null) drawShadowText(g, 0, this.loadingText, this.centerX, this.height - 22 - lineHeight(0), Graphics.HCENTER | Graphics.TOP);
      }
      
    } catch (Exception error) {
      // showError sleeps 10 seconds, so a failing paint blocks this call for that long.
      showError(error.toString());
    }
    // Cleared even after an error so the loop waiting in showScreen can continue.
    this.repaintRequested = false;
  }
  
  /**
   * Draws the sw x sh region at (sx, sy) of the image at (dx, dy) by narrowing the clip to the
   * target rectangle and offsetting the image; the previous clip is restored afterwards.
   */
  public final void drawImageClipped(Graphics g, Image image, int sx, int sy, int sw, int sh, int dx, int dy) {
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipW = g.getClipWidth();
    int clipH = g.getClipHeight();
    
    g.clipRect(dx, dy, sw, sh);
    g.drawImage(image, dx - sx, dy - sy, 0);
    g.setClip(clipX, clipY, clipW, clipH); 
  }

  public final void drawTextTimed(Graphics g, int id, String text, int x, int y, int anchor, int time) {
    // Draws exactly as drawShadowText; time has no effect here.
    drawShadowText(g, id, text, x, y, anchor);
  }
  
  public final int drawTextLinesFaded(Graphics g, int id, String[] lines, int x, int y, int anchor, int height, int time) {
    return drawTextLines(g, id, lines, x, y, anchor, height);
  }
  
  public final int drawTextLines(Graphics g, int id, String[] lines, int x, int y, int anchor, int height) {
    applyFont(g, id);
    for (int i = 0; i < lines.length; ++i) {
      // Lines outside the vertical span from clipY to height are skipped but still advance y, so
      // the returned y lets callers stack more text below.
      if (y < this.height && y + height > this.clipY) g.drawString(lines[i], x, y, anchor);
      y += height;
    }
    return y;
  }
  
  public final int drawTextColored(Graphics g, int id, String text, int x, int y, int anchor, int height, int start, int end, int cornerTop, int cornerBottom) {
    applyFont(g, id);
    int color = g.getColor();
    
    // Fades by where y lies within start..end using a 15-pixel ramp; the caller's colour is
    // restored afterwards.
    g.setColor(fadeColor(y, height, start, end, 15, color, cornerBottom));
    g.drawString(text, x, y, anchor);
    g.setColor(color);

    return y + height;
  }
  
  public final int drawTextFaded(Graphics g, int id, String text, int x, int y, int anchor, int time, int interval, int start, int end, int cornerTop, int cornerBottom) {
    return drawTextColored(g, id, text, x, y, anchor, time, start, end, cornerTop, cornerBottom);
  }
  
  public final int drawTextLinesColored(Graphics g, int id, String[] lines, int x, int y, int anchor, int height, int start, int end, int cornerTop, int cornerBottom) {
    applyFont(g, id);
    int color = g.getColor();
    
    for (int i = 0; i < lines.length; ++i) {
      // Only lines overlapping the band from start to end are drawn, each with its own faded
      // colour.
      if (y < end && y + height > start) {
        g.setColor(fadeColor(y, height, start, end, 15, color, cornerBottom));
        g.drawString(lines[i], x, y, anchor);
        g.setColor(color);
      }
      y += height;
    }
    return y;
  }
  
  public final int drawTextLinesShaded(Graphics g, int id, String[] lines, int x, int y, int anchor, int interval, int time, int start, int end, int cornerTop, int cornerBottom) {
    return drawTextLinesColored(g, id, lines, x, y, anchor, interval, start, end, cornerTop, cornerBottom);
  }
  
  private void drawFrame(Graphics g, int x, int y, int w, int h, int anchor) {
    // Converts the anchor to a top-left corner, then widens the box: HCENTER at x 64 with w 40
    // gives x 44, drawn at 42 with width 43.
    if ((anchor & Graphics.RIGHT) != 0) {
      x -= w;
    } else if ((anchor & Graphics.HCENTER) != 0) {
      x -= w / 2;
    }
    if ((anchor & Graphics.BOTTOM) != 0) y -= h;
    
    x -= 2;
    y -= 2;
    w += 3;
    h += 1;

    g.drawRect(x, y, w, h);
  }
  
  public final void drawShadowText(Graphics g, int id, String text, int x, int y, int anchor) {
    applyFont(g, id);
    // The frame is drawn in the current colour before the text, only when shadowFlags marks the
    // id.
    if (this.shadowFlags[id]) drawFrame(g, x, y, stringWidth(text, id), lineHeight(id), anchor);
    g.drawString(text, x, y, anchor);
  }

  public final void drawCharShadow(Graphics g, int id, char ch, int x, int y, int anchor) {
    applyFont(g, id);
    if (this.shadowFlags[id]) drawFrame(g, x, y, this.font.charWidth(ch), lineHeight(id), anchor);
    g.drawChar(ch, x, y, anchor);
  }
  
  private static int mixColors(int topColor, int bottomColor, int alpha) {
    // Per-channel weighted average: alpha 255 gives topColor, 0 gives bottomColor; 0xFF0000 over
    // 0x000000 at alpha 128 gives red 255*128/255 = 128, so 0x800000.
    int inverse = 255 - alpha;
    return (topColor >>> 16 & 255) * alpha / 255 + (bottomColor >>> 16 & 255) * inverse / 255 << 16 | 
        (topColor >>> 8 & 255) * alpha / 255 + (bottomColor >>> 8 & 255) * inverse / 255 << 8 | 
        (topColor & 255) * alpha / 255 + (bottomColor & 255) * inverse / 255;
  }
  
  // Blends towards bottomColor as a line gets within size pixels of the visible band's edges.
  private static int fadeColor(int top, int bottom, int start, int end, int size, int topColor, int bottomColor) {
    // Takes the smaller of the distance from the line's bottom to start and from its top to end.
    // With start 0, end 100, size 15, height 10: top 95 gives 5, alpha 85; top 50 gives 50, full
    // topColor; 0 or less gives bottomColor.
    int len = Math.min(top + bottom - start, -(top - end));
    return len <= 0 ? bottomColor : len < size ? mixColors(topColor, bottomColor, len * 255 / size) : topColor;
  }
  
  private int findLineBreak(String text, int start, int end, int max, Font font) {
    int index;
    // Moves end back to the previous space until the substring fits max; when no space lies after
    // start it stops and returns an end that still overflows, so one long word stays on one line.
    for (; font.substringWidth(text, start, end - start) > max && (index = text.lastIndexOf(' ', end - 1)) > start; end = index);
    return end;
  }
  
  /**
   * Must follow exactly the same steps as wrapText, which sizes its array from this count.
   * Scanning starts at index 0 because start is reset from end = -1.
   */
  private int countLines(String text, int start, int max) {
    int end = -1;
    int count = 0;
    
    do {
      // Each newline-separated segment adds one line per break plus one for its rest: empty text
      // gives 1, and "a\n" gives 2 with the last empty.
      start = end + 1;
      end = text.indexOf('\n', start);
      if (end == -1) end = text.length();
      
      int index;
      while ((index = findLineBreak(text, start, end, max, this.font)) < end) {
        // Skipping index + 1 drops the space at the break from the next line.
        start = index + 1;
        ++count;
      }
      ++count;
    } while (end < text.length());
    
    return count;
  }
  
  public final String[] wrapText(String text, int start, int max) {
    String[] lines = new String[countLines(text, start, max)];
    int end = -1;
    int index = 0;
    
    do {
      start = end + 1;
      end = text.indexOf('\n', start);
      if (end == -1) end = text.length();
      
      int i;
      while ((i = findLineBreak(text, start, end, max, this.font)) < end) {
        lines[(index++)] = text.substring(start, i);
        start = i + 1;
      }
      // The remainder of each segment fills one slot, matching the extra count in countLines.
      lines[(index++)] = text.substring(start, end);
    } while (end < text.length());
    
    return lines;
  }
  
  public static final void showError(String message) {
    Alert alert = new Alert(null, message, null, AlertType.ERROR);
    alert.setTimeout(Alert.FOREVER);
    
    Display display = Display.getDisplay(JungleFlight.instance);
    // The alert returns to the current displayable once dismissed; the sleep blocks the calling
    // thread for 10 seconds.
    display.setCurrent(alert, display.getCurrent());
    try {
      Thread.sleep(10000L);
    } catch (InterruptedException e) {}
  }
}
