// Stand-in for the device's Nokia UI API (not served by any registry): there is no
// vibra motor here, so a vibration reaches no hardware.
package com.nokia.mid.ui;

public class DeviceControl
{
  public static void startVibra(int frequency, int duration) {}
}
