// Stand-in for the device's Nokia UI API (not served by any registry): wraps a MIDP
// Graphics so that fillPolygon fills the polygon in the given colour, its top byte
// blended as alpha through drawRGB, the one MIDP call that honours alpha, inside the clip.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils
{
  public static DirectGraphics getDirectGraphics(final Graphics g)
  {
    return new DirectGraphics()
    {
      public void fillPolygon(int[] xs, int xOff, int[] ys, int yOff, int n, int argb)
      {
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
        for (int i = 0; i < n; i++)
        {
          minX = Math.min(minX, xs[xOff + i]);
          maxX = Math.max(maxX, xs[xOff + i]);
          minY = Math.min(minY, ys[yOff + i]);
          maxY = Math.max(maxY, ys[yOff + i]);
        }
        // drawRGB here writes past no edge, so the box is cut to the clip first
        minX = Math.max(minX, g.getClipX());
        minY = Math.max(minY, g.getClipY());
        maxX = Math.min(maxX, g.getClipX() + g.getClipWidth() - 1);
        maxY = Math.min(maxY, g.getClipY() + g.getClipHeight() - 1);
        int w = maxX - minX + 1, h = maxY - minY + 1;
        if (n < 3 || w <= 0 || h <= 0)
          return;
        int[] rgb = new int[w * h];
        // even-odd rule at each pixel, edges included
        for (int y = 0; y < h; y++)
          for (int x = 0; x < w; x++)
            if (inside(xs, xOff, ys, yOff, n, minX + x, minY + y))
              rgb[y * w + x] = argb;
        g.drawRGB(rgb, 0, w, minX, minY, w, h, true);
      }
    };
  }

  static boolean inside(int[] xs, int xOff, int[] ys, int yOff, int n, int px, int py)
  {
    boolean in = false;
    for (int i = 0, j = n - 1; i < n; j = i++)
    {
      int xi = xs[xOff + i], yi = ys[yOff + i], xj = xs[xOff + j], yj = ys[yOff + j];
      if (onSegment(xi, yi, xj, yj, px, py))
        return true;
      if ((yi > py) != (yj > py) && px < (long) (xj - xi) * (py - yi) / (yj - yi) + xi)
        in = !in;
    }
    return in;
  }

  static boolean onSegment(int x1, int y1, int x2, int y2, int px, int py)
  {
    return (long) (x2 - x1) * (py - y1) == (long) (y2 - y1) * (px - x1)
        && px >= Math.min(x1, x2) && px <= Math.max(x1, x2) && py >= Math.min(y1, y2) && py <= Math.max(y1, y2);
  }
}
