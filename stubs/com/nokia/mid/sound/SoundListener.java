// Stand-in for the device's Nokia UI API (not served by any registry).
package com.nokia.mid.sound;

public interface SoundListener
{
  void soundStateChanged(Sound sound, int event);
}
