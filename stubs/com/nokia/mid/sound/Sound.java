package com.nokia.mid.sound;

/**
 * Stand-in for the phone's tone player of the Nokia UI API, a device this host does not have: it
 * takes the tune and the calls and plays nothing.
 */
public class Sound {
  public static final int FORMAT_TONE = 1;

  public Sound(byte[] data, int type) {
  }

  public void setGain(int gain) {
  }

  public void play(int loops) {
  }

  public void stop() {
  }
}
