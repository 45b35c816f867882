/*
 * Implements enemies that scroll in from the right. Each type index from 0 to 6 selects one entry
 * in every parallel static table: images, starting health, score, damage, trigger range and
 * animation sequences. loadImages builds the shared image array once, and create picks one type's
 * normal and hit frames from it. After activate, update drives a small state machine: 1 is the
 * entry state, 2 the triggered one, 3 shows hit frames and falls, and 4 is gone. setState applies
 * each state's frames, velocities and animation. Type 6 is started by launch instead of scrolling
 * into view, and it is the only type that launch and isFalling accept.
 */
import javax.microedition.lcdui.Graphics;

public final class Enemy extends Sprite
{

    private static final String enemyImageNames[] = {
        "enemy-bat.s", "enemy-dragonfly.s", "enemy-monkey.s", "enemy-parrot.s", "enemy-snake.s", "enemy-spider.s", "coconut.s"
    };
    private static final String enemyHitImageNames[] = {
        "enemy-bat-hit.s", "enemy-dragonfly-hit.s", "enemy-monkey-hit.s", "enemy-parrot-hit.s", "enemy-snake-hit.s", "enemy-spider-hit.s", "coconut.s"
    };
    private static final byte startValues[] = {
        1, 1, 3, 2, 2, 1, 50
    };
    private static final byte points[] = {
        10, 2, 20, 10, 3, 1, 0
    };
    private static final byte damageValues[] = {
        3, 3, 3, 3, 3, 3, 3
    };
    /**
     * A value of -1 makes the enemy switch to state 2 at once; any other value is the distance
     * passed to isNear against the player.
     */
    private static final int ranges[] = {
        -1, -1, 7912, -1, 7912, 7912, 3956
    };
    /**
     * setState assigns walkFrames to type 2, flyFrames to type 4 and fallFrames to type 5 while
     * they are in state 2, and clears the sequence in their other normal states.
     */
    private static final byte walkFrames[] = {
        0, 0, 0, 0, 0, 1, 1, 2, 3, 3, 
        4, 4, 0, 0, 0, 0, 0, 0, 0, 0, 
        0, 0
    };
    private static final byte flyFrames[] = {
        0, 1, 2, 3, 4, 3, 2, 3, 4, 3, 
        2, 3, 4, 3, 2, 3, 4, 3, 2, 1, 
        0, 0, 0, 0, 0
    };
    private static final byte fallFrames[] = {
        0, 1, 2, 3, 4, 5, 6, 7, 7, 6, 
        6, 7, 7, 6, 6, 7, 7, 6, 6, 7, 
        7, 6, 6, 7, 7, 6, 6, 7, 7, 6, 
        6, 7, 7, 6, 6, 7, 7, 7, 6, 5, 
        4, 3, 2, 1, 0, 0, 0
    };
    /**
     * Row into every per-type table above, so it must be 0 to 6.
     */
    public final byte type;
    public int state;
    private int health;
    /**
     * Stays -1 until the first enabled update records level.ticks, so the bat swing counts from
     * the tick the enemy appeared.
     */
    private int startTime;
    /**
     * Adds speed and animation rate for some types and multiplies damage by variant + 1.
     */
    private byte variant;
    /**
     * Kept so setState can swap between normal and hit sprite data without reloading.
     */
    private Object normalFrames[];
    private Object hitFrames[];

    private Enemy(byte enemyType, byte enemyVariant, Object normal[], Object hit[])
    {
        super(normal);
        type = enemyType;
        variant = enemyVariant;
        normalFrames = normal;
        hitFrames = hit;
    }

    /**
     * Index i holds [normal, hit] for type i; the last type loads the same file for both.
     */
    public static final Object[][][] loadImages()
    {
        ResourceManager resources = ResourceManager.getInstance();
        Object images[][][] = new Object[enemyImageNames.length][2][];
        for (int i = 0; i < images.length; i++)
        {
            images[i][0] = resources.loadSpriteData(enemyImageNames[i]);
            images[i][1] = resources.loadSpriteData(enemyHitImageNames[i]);
        }

        return images;
    }

    /**
     * images must come from loadImages; an out-of-range type fails on the array lookup.
     */
    public static final Enemy create(byte enemyType, byte enemyVariant, Object images[][][])
    {
        return new Enemy(enemyType, enemyVariant, images[enemyType][0], images[enemyType][1]);
    }

    /**
     * Resets health and the start tick so a reused enemy starts fresh.
     */
    public final void activate()
    {
        super.activate();
        startTime = -1;
        health = startValues[type];
        setState(1);
    }

    public final void setState(int newState)
    {
        state = newState;
        if (newState == 4)
        {
            enabled = false;
            return;
        }
        // Only swaps to hit frames; the knockback velocity has already been set by kill.
        if (newState == 3)
        {
            if (frames != hitFrames)
                setFrames(hitFrames);
            return;
        }
        // States 1 and 2 fall through to here, restoring normal frames and applying per-type
        // motion.
        if (frames != normalFrames)
            setFrames(normalFrames);
        switch (type)
        {
        default:
            break;

        case 0:
            velX = -123;
            velY = 463;
            frameSpeed = 256;
            // Example: a variant-2 bat gets velX -184 and frameSpeed 384.
            switch (variant)
            {
            case 1:
                frameSpeed += 128;
                break;

            case 2:
                velX -= 61;
                frameSpeed += 128;
                break;
            }
            break;

        case 1:
            velX = -309;
            frameSpeed = 256;
            switch (variant)
            {
            case 1:
            case 2:
                velX -= 61;
                frameSpeed += 128;
                break;
            }
            break;

        case 3:
            velX = -247;
            frameSpeed = 512;
            switch (variant)
            {
            case 1:
            case 2:
                velX -= 61;
                frameSpeed += 128;
                break;
            }
            break;

        case 4:
            // These types stay frozen on frame 0 in state 1 and animate only once triggered into
            // state 2.
            frameIndex = 0;
            if (newState == 2)
            {
                frameSpeed = 1024;
                frameSequence = flyFrames;
                break;
            }
            frameSpeed = 0;
            frameSequence = null;
            break;

        case 2:
            frameIndex = 0;
            if (newState == 2)
            {
                frameSpeed = 512;
                frameSequence = walkFrames;
                break;
            }
            frameSpeed = 0;
            frameSequence = null;
            break;

        case 5:
            frameIndex = 0;
            if (newState == 2)
            {
                frameSpeed = 384;
                frameSequence = fallFrames;
                break;
            }
            frameSpeed = 0;
            frameSequence = null;
            break;

        case 6:
            frameSpeed = 0;
            if (newState == 1)
            {
                velX = 0;
                velY = 0;
            }
            break;
        }
    }

    public final void update()
    {
        if (state == 4)
            return;
        GameCanvas canvas = GameCanvas.getInstance();
        GameLevel level = GameLevel.getInstance();
        // A disabled enemy waits off screen and becomes state 1 once its screen x is left of the
        // right edge.
        if (!enabled)
        {
            if (canvas.toScreenX(x) < canvas.width)
            {
                enabled = true;
                setState(1);
            }
            return;
        }
        // Captured before super.update advances the animation, so the frame-7 check below can tell
        // a new arrival from a frame that is held.
        byte previousFrame = frameIndex;
        super.update();
        if (startTime < 0)
            startTime = level.ticks;
        int elapsed = level.ticks - startTime;
        if (state != 3)
        {
            switch (type)
            {
             default:
                 break;
            case 0:
                // bats swing up and down in 20-tick halves
                int swingLimit = 463 + 154 * variant;
                int swingStep = 61 + 15 * variant;
                // Example: variant 1 gives limit 617 and step 76; ticks 0-19 of each 40 push velY
                // toward -617 and ticks 20-39 push it back toward 617.
                switch ((elapsed % 40) / 20)
                {
                default:
                    break;

                case 0:
                    if (velY > -swingLimit)
                        velY -= swingStep;
                    break;

                case 1:
                    if (velY < swingLimit)
                        velY += swingStep;
                    break;
                }
                break;
            
            case 6:
            	// A launched projectile accelerates by 92 per tick while velY is below 927,
            	// starting from launch's -618.
            	if (state == 2){
            		if (velY < 927)
            			velY += 92;
            	}
            	break;
            
            case 2:
                // The coconut is thrown once, on the tick the walk cycle first reaches frame 7.
                if (state == 2 && frameIndex == 7 && previousFrame != 7)
                    level.throwCoconut(x, y);
                break;
            }
            // Untriggered enemies switch to state 2 at once if their range is -1, otherwise only
            // when the player is within range.
            if (state == 1 && (ranges[type] == -1 || isNear(level.player, ranges[type])))
                setState(2);
        } else
        {
            // Hit enemies fall: velY grows by 92 per tick, so kill's -154 becomes -62 and then 30.
            velY += 92;
        }
        // Once fully past the left clip edge the enemy is disabled and set to state 4, after which
        // update returns immediately.
        if (canvas.toScreenX(x) + getWidth() < canvas.clipX)
        {
            enabled = false;
            setState(4);
        }
    }

    /**
     * Example: with health 3, an amount of 3 kills and an amount of 2 leaves 1.
     */
    public final void takeDamage(int amount)
    {
        if (health <= amount)
        {
            kill();
        } else
        {
            health -= amount;
        }
    }

    public final void kill()
    {
        health = 0;
        // startTime and velocity are set before setState(3), because that state only swaps frames.
        startTime = GameLevel.getInstance().ticks;
        velX = 309;
        velY = -154;
        setState(3);
    }

    public final int getScore()
    {
        return points[type];
    }

    /**
     * Only a triggered enemy does damage; for example, variant 2 deals 3 * 3 = 9.
     */
    public final int getDamage()
    {
        if (state == 2)
            return damageValues[type] * (variant + 1);
        else
            return 0;
    }

    public final void launch(int x, int y)
    {
        if (type != 6)
        {
            throw new RuntimeException();
        } else
        {
            // activate resets the state to 1, so state 2 and the -618 launch velocity are applied
            // after it.
            activate();
            this.x = x;
            this.y = y;
            enabled = true;
            setState(2);
            velX = -618;
            velY = -618;
        }
    }

    /**
     * Reports whether a launched projectile is still enabled; update disables it once it leaves
     * the left edge.
     */
    public final boolean isFalling()
    {
        if (type != 6)
            throw new RuntimeException();
        else
            return enabled;
    }

    public final void drawAt(Graphics g, int x, int y)
    {
        // spiders hang from a thread while attacking
        if (type == 5 && state == 2)
        {
            int threadX = x + getWidth() / 2;
            // The thread length is the vertical offset of the current frame; a non-positive offset
            // draws no thread.
            int threadLength = getFrameOffset(getFrame())[1];
            if (threadLength > 0)
            {
                g.setColor(0xc0c0c0);
                g.drawLine(threadX, y, threadX, y + threadLength);
            }
        }
        super.drawAt(g, x, y);
    }

    public final boolean isActive()
    {
        // States 3 and 4 are excluded even when the base sprite is active.
        return super.isActive() && (state == 1 || state == 2);
    }

}
