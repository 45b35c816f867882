/*
 * Wraps a Nokia tone Sound loaded from /res/<name>.ott, and the static current field lets at most
 * one player be current at a time. play stops whichever player is current before starting its own
 * sound and registering itself.
 */
import com.nokia.mid.sound.Sound;

import java.io.IOException;

public final class SoundPlayer
{

    private static SoundPlayer current = null;
    public Sound sound;

    public SoundPlayer()
    {
        sound = null;
    }

    public SoundPlayer(String name)
        throws IOException
    {
        sound = null;
        load(name);
    }

    /**
     * Forgets the current player without stopping its sound.
     */
    public static final void releaseCurrent()
    {
        current = null;
    }

    public final void load(String name)
        throws IOException
    {
        sound = new Sound(ResourceManager.getInstance().loadBytes("/res/" + name + ".ott"), Sound.FORMAT_TONE);
    }

    public final void play(int loops)
    {
        stop();
        sound.setGain(128);
        sound.play(loops != -1 ? loops : 0);
        current = this;
    }

    public final boolean isLoaded()
    {
        return sound != null;
    }

    /**
     * True from play until stop or another player's play; a sound ending on its own does not clear
     * it.
     */
    public final boolean isPlaying()
    {
        return current == this;
    }

    public static final void stop()
    {
        if (current != null)
        {
            current.sound.stop();
            current = null;
        }
    }

}
