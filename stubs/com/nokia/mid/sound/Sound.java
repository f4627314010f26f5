// Stand-in for the device's Nokia UI API (not served by any registry): keeps its tone
// data and its playing or stopped state and tells its listener of each change; no
// speaker is reached.
package com.nokia.mid.sound;

public class Sound
{
  public static final int FORMAT_TONE = 1;
  static final int PLAYING = 0;
  static final int STOPPED = 1;

  byte[] data;
  int type;
  int state = STOPPED;
  SoundListener listener;

  public Sound(byte[] data, int type)
  {
    init(data, type);
  }

  public void init(byte[] data, int type)
  {
    this.data = data;
    this.type = type;
  }

  public void setSoundListener(SoundListener listener)
  {
    this.listener = listener;
  }

  public void play(int loop)
  {
    setState(PLAYING);
  }

  public void stop()
  {
    setState(STOPPED);
  }

  void setState(int newState)
  {
    state = newState;
    if (listener != null)
      listener.soundStateChanged(this, newState);
  }
}
