/**
 * One of the player's shots: the plain bullet (direction 0) or a pellet of the spread shot
 * (directions 2, 3 and 4: up, straight on and down). A shot ends itself when it hits or leaves the
 * screen.
 */
public final class Shooter extends Sprite {
  public Shooter(ResourceManager resources) {
    super(resources.loadSpriteData("shot.s"));
  }
  
  // Starts the shot from the shooter's x, y; the shot's frames place it in front of the player.
  public final void fire(int x, int y, int direction) {
    reset();
    this.x = x;
    this.y = y;
    // kind 0 is the bullet and kind 1 a pellet; getDamage turns these into 1 and 2.
    this.kind = (byte) (direction == 0 ? 0 : 1);
    this.velX = 1280;
    // Direction 2 gives -256 (upward), 3 gives 0 and 4 gives +256 (downward); the plain bullet
    // flies level.
    this.velY = direction == 0 ? 0 : (direction - 3) * 256;
    this.active = true;
  }
  
  public final void update() {
    if (this.active) {
      super.update();
      // Once no part of its frame is on screen, the shot stops updating.
      if (!isAlive()) this.active = false;
    }
  }
  
  public final boolean isReady() {
    return this.active;
  }
  
  // Asked once the shot has hit, so it ends here: 1 for the bullet, 2 for a pellet of the spread.
  public final int getDamage() {
    this.active = false;
    // The shot is spent, so each hit counts only once.
    return this.kind + 1;
  }
}
