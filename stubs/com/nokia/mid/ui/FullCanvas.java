// Stand-in for the device's Nokia UI API (not served by any registry): a Canvas that
// takes the whole screen, so the soft keys reach keyPressed. No hardware behind it.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
  protected FullCanvas()
  {
    setFullScreenMode(true);
  }
}
