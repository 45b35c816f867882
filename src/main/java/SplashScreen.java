/*
 * Runs the startup sequence: an optional sound yes/no prompt, then two logos that each drop in,
 * bounce to rest, pause and fall off the bottom. Each update call advances tick and moves to the
 * next phase when tick reaches stepAt; a stepAt of -1 means the phase is still animating and
 * tryAdvance may schedule the next phase. Entering a phase loads or releases sprites and sets
 * targetY, and paint draws whatever belongs to the current phase. Reaching phase 5 clears running
 * to end the screen.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class SplashScreen extends Screen
{
    /**
     * Answer from the prompt; reset stores it under flag 1.
     */
    public boolean soundOn = false;

    private int tick = 0;
    /**
     * Tick on which the next phase starts, or -1 while none is scheduled.
     */
    private int stepAt = 0;
    private Sprite logo = null;
    private Sprite copyright = null;
    private Sprite kilooLogo = null;
    private String yesLabel = null;
    private String noLabel = null;
    private String soundsLabel = null;

    private int phase = 0;
    /**
     * Y position the current phase's sprite falls to.
     */
    private int targetY = 0;


    public SplashScreen()
    {
        yesLabel = ResourceManager.getInstance().getText("Yes");
        noLabel = ResourceManager.getInstance().getText("No");
        soundsLabel = ResourceManager.getInstance().getText("Enable Sounds");
    }

    public final void reset()
        throws IOException
    {
        GameCanvas canvas = GameCanvas.getInstance();
        try
        {
            // Flag 2 decides whether the prompt is shown: phase -1 advances to prompt phase 0 on
            // the first update, while phase 0 skips straight to the first logo.
            boolean flag = ResourceManager.getInstance().getFlag(2);
            tick = 0;
            stepAt = 0;
            phase = flag ? -1 : 0;
            canvas.showScreen(this);
            // Only a shown prompt writes its answer back, after showScreen returns.
            if (flag)
                ResourceManager.getInstance().setFlag(1, soundOn);
        }
        catch (RuntimeException ignored) { }
        // running is cleared even when a RuntimeException was swallowed.
        running = false;
    }

    public final int getBackgroundColor()
    {
        return 0x808080;
    }

    private void loadIteSplash()
    {
        GameCanvas canvas = GameCanvas.getInstance();
        try
        {
            ResourceManager resources = ResourceManager.getInstance();
            resources.openPack("/res/splash_ite.pak", false);
            logo = new Sprite(resources.loadSpriteData("logo.s"));
            copyright = new Sprite(resources.loadSpriteData("copyright.s"));
            resources.closePack();
            copyright.x = canvas.centerX - copyright.getWidth() / 2;
            logo.x = canvas.centerX - logo.getWidth() / 2;
            logo.y = canvas.clipY - logo.getHeight() - copyright.getHeight();
            logo.velY = 5;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    private void loadKilooSplash()
    {
        GameCanvas canvas = GameCanvas.getInstance();
        try
        {
            ResourceManager resources = ResourceManager.getInstance();
            resources.openPack("/res/splash_kiloo.pak", false);
            kilooLogo = new Sprite(resources.loadSpriteData("logo.s"));
            resources.closePack();
            kilooLogo.x = canvas.centerX - kilooLogo.getWidth() / 2;
            kilooLogo.y = canvas.clipY - kilooLogo.getHeight();
            kilooLogo.velY = 5;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    public final void paint(Graphics g)
    {
        if (!visible)
            return;
        GameCanvas canvas = GameCanvas.getInstance();
        g.setColor(0xffffff);
        // Clears the clip area to white on every paint before drawing the phase's sprites.
        g.fillRect(canvas.clipBounds[0], canvas.clipBounds[1], canvas.clipBounds[2], canvas.clipBounds[3]);
        switch (phase)
        {
            default:
                break;

            case 0:
                g.setColor(0);
                canvas.drawTextTimed(g, 3, yesLabel, 0, canvas.height, Graphics.BOTTOM | Graphics.LEFT, 0xc0c0c0);
                canvas.drawTextTimed(g, 3, noLabel, canvas.width, canvas.height, Graphics.BOTTOM | Graphics.RIGHT, 0xc0c0c0);
                canvas.drawTextTimed(g, 3, soundsLabel, canvas.centerX, canvas.centerY, Graphics.BASELINE | Graphics.HCENTER, 0xc0c0c0);
                break;

            case 1:
            case 2:
                if (logo != null)
                    logo.drawAt(g, logo.x, logo.y);
                if (copyright != null)
                    copyright.drawAt(g, copyright.x, logo.y + logo.getHeight());
                break;

            case 3:
            case 4:
                if (kilooLogo != null)
                    kilooLogo.drawAt(g, kilooLogo.x, kilooLogo.y);
                break;
        }
    }

    /**
     * Clears running, then spins and yields until the base class reports stopped.
     */
    public final void stopAndWait()
    {
        running = false;
        do
        {
            if (stopped)
                return;
            Thread.yield();
        } while (true);
    }

    private boolean animateIn(Sprite sprite)
    {
        // Gravity of 3 per tick is capped at 30; the sprite snaps to targetY on the tick it
        // reaches or passes it, and true is returned.
        sprite.velY += 3;
        if (sprite.velY > 30)
            sprite.velY = 30;
        sprite.update();
        if (sprite.y >= targetY)
        {
            sprite.y = targetY;
            return true;
        } else
        {
            return false;
        }
    }

    private boolean bounceDown(Sprite sprite)
    {
        if (sprite.velY <= 6)
        {
            sprite.velY = 0;
            return true;
        } else
        {
            // Reverses at two-thirds speed (30 becomes -20), so the sprite rises and falls again
            // through animateIn, landing slower each time until a velY of 6 or less stops it.
            sprite.velY = (-sprite.velY * 2) / 3;
            return false;
        }
    }

    // Schedules the next phase once the sprite has landed (and, unless noBounce, stopped bouncing).
    private void tryAdvance(Sprite sprite, boolean noBounce, int delay)
    {
        // A phase that is already scheduled is left alone.
        if (stepAt >= 0)
            return;
        if (!animateIn(sprite))
            return;
        if (!noBounce)
        {
            if (!bounceDown(sprite))
                return;
        }
        // Example: landing at tick 50 with delay 10 sets stepAt to 61, and the update call made
        // with tick 61 advances the phase.
        stepAt = tick + delay + 1;
    }

    public final void update()
    {
        GameCanvas canvas = GameCanvas.getInstance();
        // Phase work runs on every tick except the scheduled one; once stepAt is set and not yet
        // reached, tryAdvance returns at once.
        if (stepAt < 0 || tick != stepAt)
        {
            switch (phase)
            {
            case 0:
                int keysReleased = canvas.keysReleased;
                // Either key bit ends the prompt and schedules phase 1 for the next tick; the
                // 0x200 bit turns sound on and the 0x400 bit turns it off.
                if ((keysReleased & 0x200) != 0)
                {
                    soundOn = true;
                    stepAt = tick + 1;
                    break;
                }
                if ((keysReleased & 0x400) != 0)
                {
                    soundOn = false;
                    stepAt = tick + 1;
                }
                break;

            case 1:
                tryAdvance(logo, false, 10);
                break;

            case 2:
                // With noBounce set, the sprite just falls until it reaches targetY.
                tryAdvance(logo, true, 0);
                break;

            case 3:
                tryAdvance(kilooLogo, false, 10);
                break;

            case 4:
                tryAdvance(kilooLogo, true, 0);
                break;
            }
        } else
        {
            // Each new phase starts with stepAt reset to -1, so its own tryAdvance can schedule
            // the next one.
            phase++;
            switch (phase)
            {
            default:
                break;

            case 1:
                loadIteSplash();
                targetY = 0;
                break;

            case 2:
                loadKilooSplash();
                // The first logo now falls off the bottom while the second logo is loaded in
                // advance.
                targetY = canvas.height;
                break;

            case 3:
                logo = null;
                copyright = null;
                targetY = canvas.centerY - kilooLogo.getHeight() / 2;
                break;

            case 4:
                targetY = canvas.height;
                break;

            case 5:
                running = false;
                break;
            }
            stepAt = -1;
        }
        tick++;
    }
}
