import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A still screen: its visible sprites over a plain colour, lower depth first.
 */
public final class Scene extends Screen {
  public int backgroundColor = 0xFFFFFF;
  public Vector sprites = new Vector();
  
  public final int getBackgroundColor() {
    return this.backgroundColor;
  }
  
  public final void paint(Graphics g) {
    GameCanvas canvas = GameCanvas.getInstance();
    g.setColor(this.backgroundColor);
    // The whole clip area is filled so nothing from the previous frame shows through.
    g.fillRect(canvas.clipBounds[0], canvas.clipBounds[1], canvas.clipBounds[2], canvas.clipBounds[3]);
    
    // A still screen: the sprites stand where they are, whatever the canvas has scrolled to.
    int offsetX = canvas.offsetX;
    int offsetY = canvas.offsetY;
    canvas.offsetX = canvas.offsetY = 0;
    Sprite[] order = new Sprite[this.sprites.size()];
    this.sprites.copyInto(order);
    // Selection sort merged with drawing: when the inner loop ends, order[i] is the lowest depth
    // remaining, so sprites are drawn from low to high depth.
    for (int i = 0; i < order.length; ++i) {
      for (int j = i + 1; j < order.length; ++j) {
        if (order[j].depth < order[i].depth) {
          Sprite sprite = order[i];
          order[i] = order[j];
          order[j] = sprite;
        }
      }
      if (order[i].visible) order[i].draw(g);
    }
    // The scroll is restored for everything else painted this frame.
    canvas.offsetX = offsetX;
    canvas.offsetY = offsetY;
  }
}
