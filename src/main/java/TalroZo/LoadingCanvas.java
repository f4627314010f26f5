/*
 * Shows a splash screen with a progress bar while a separate thread builds the game's objects,
 * then switches the display to the game screen. TalroZo_2.startApp runs this canvas as a thread:
 * run calls loadAssets, which calls setProgress between construction steps so that paint redraws
 * the bar, and then frees the splash resources.
 */
package TalroZo;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class LoadingCanvas
  extends FullCanvas
  implements Runnable
{
  static final int maxProgress = 36;
  static int progress = 0;
  static long elapsedTime;
  static long startTime;
  static Graphics graphics = null;
  static Image logo;
  static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  
  void releaseResources()
  {
    font = null;
    graphics = null;
    logo = null;
    System.gc();
  }
  
  static int width;
  static int height;
  
  LoadingCanvas()
  {
    height = getHeight();
    width = getWidth();
    try
    {
      logo = Image.createImage("/TalroZo/res/mgame.png");
    }
    catch (Exception ex) {}
  }
  
  protected void keyPressed(int keyCode) {}
  
  protected void keyReleased(int keyCode) {}
  
  protected void paint(Graphics g)
  {
    graphics = g;
    graphics.setColor(0);
    graphics.fillRect(0, 0, width, height);
    graphics.drawImage(logo, width / 2 - 7, height / 2 - 10, Graphics.HCENTER | Graphics.VCENTER);
    graphics.setFont(font);
    graphics.setColor(0, 15, 150);
    graphics.drawString("www.publisher.example", width / 2, height / 2 + 36, Graphics.TOP | Graphics.HCENTER);
    // The label fades from white to black as loading advances: at progress 18, 255 - 255*18/36
    // gives 128, mid grey.
    graphics.setColor(255 - 255 * progress / maxProgress, 255 - 255 * progress / maxProgress, 255 - 255 * progress / maxProgress);
    graphics.drawString("Loading", width / 2, height - 30, Graphics.TOP | Graphics.HCENTER);
    graphics.setColor(255, 255, 0);
    graphics.drawRect(width / 2 - 20, height - 12, 40, 7);
    // Ten slices, shaded from yellow to blue, are spread over the first progress pixels; at
    // progress 36, slice i starts at 36*i/10 (0, 3, 7, ...) and is 4 pixels wide.
    for (int i = 0; i < 10; i++)
    {
      g.setColor(255 * (10 - i) / 10, 255 * (10 - i) / 10, 255 * (i + 1) / 10);
      g.fillRect(width / 2 - 18 + progress * i / 10, height - 10, 1 + progress / 10, 4);
    }
  }
  
  void setProgress(int percentage)
  {
    // Scales a percentage to 0..maxProgress, so 50 gives 18 and 100 gives 36.
    progress = percentage * maxProgress / 100;
    try
    {
      repaint();
      // serviceRepaints blocks until paint has run, so the bar updates even though the next
      // loading step keeps this thread busy.
      serviceRepaints();
      System.gc();
      Thread.sleep(15L);
    }
    catch (Exception e) {}
  }
  
  void loadAssets()
  {
    setProgress(10);
    
    TalroZo_2.gameScreen = new MainCanvas();
    setProgress(20);
    TalroZo_2.particles = new Particles();
    setProgress(30);
    TalroZo_2.gameData = new GameData();
    
    setProgress(90);
    
    TalroZo_2.gameThread = new Thread(TalroZo_2.gameScreen);
    setProgress(95);
    TalroZo_2.gameThread.start();
    
    Display.getDisplay(TalroZo_2.midlet).setCurrent(TalroZo_2.gameScreen);
    
    setProgress(100);
    // Comes after setCurrent because playSound plays nothing unless the game screen reports
    // isShown.
    TalroZo_2.playSound(0, 1);
  }
  
  public void run()
  {
    try
    {
      loadAssets();
    }
    catch (Exception ex) {}
    // Runs whether or not loading threw, so the logo, the font and the static references to this
    // canvas and its thread are dropped in every case.
    releaseResources();
    TalroZo_2.canvas = null;
    TalroZo_2.loadingThread = null;
    System.gc();
  }
}
