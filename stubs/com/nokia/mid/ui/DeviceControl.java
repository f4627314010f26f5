// Stand-in for the device's Nokia UI API (not served by any registry): there is no
// vibra motor and no backlight here, so a vibration or a light setting reaches no hardware.
package com.nokia.mid.ui;

public class DeviceControl
{
  public static void startVibra(int frequency, int duration) {}

  public static void setLights(int num, int level) {}
}
