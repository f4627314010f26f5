/*
 * Shows a splash screen with a logo, a line of text and a progress bar while run, on a separate
 * thread, builds the game objects. loadAll advances the bar between construction steps, starts the
 * game thread and switches the display to the game screen. run then drops the splash resources and
 * the static references to this canvas and its loading thread.
 */
package TalroZo;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Splash screen with a loading progress bar.
class SplashCanvas extends FullCanvas implements Runnable
{  
  // Splash screen vars..
  final static int barLength = 36;  // full length of the progress bar
  static long startTime, lastTime;
  /**
   * Bar length in pixels, from 0 to barLength, set by setProgress.
   */
  static int progress = 0;
  static Graphics screenGraphics = null;
  static Image logo;
  static Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  static int screenWidth, screenHeight;

  void releaseResources()
  {
    font = null;
    screenGraphics = null;
    logo = null;
    System.gc();
  }

  SplashCanvas()
  {
    screenHeight = getHeight();
    screenWidth = getWidth();

    try
    {
      // A failed load is ignored and leaves logo null.
      logo = Image.createImage("/TalroZo/res/mgame.png");
    }catch(Exception e){}

  }

  protected void keyPressed(int keyCode) {}

  protected void keyReleased(int keyCode) {}

  protected void paint(Graphics g) 
  {
    screenGraphics = g;

    screenGraphics.setColor(0, 0, 0);
    screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
    
    screenGraphics.drawImage(logo, (screenWidth / 2) - 7, (screenHeight / 2) - 10, Graphics.HCENTER | Graphics.VCENTER);
    screenGraphics.setFont(font);
    screenGraphics.setColor(0, 0x0f, 150);
    screenGraphics.drawString("www.studio-site.example", screenWidth / 2, screenHeight / 2 + 36, Graphics.HCENTER | Graphics.TOP);
      
    // Draw progress bar..
    screenGraphics.setColor(0, 90, 255); // frame
    screenGraphics.setColor(0xff, 0xff, 0x00); // frame
    // The frame is 40 px wide starting at centre-20; the bar starts 2 px inside it.
    screenGraphics.drawRect(screenWidth / 2 - 20, screenHeight - 12, 40, 7); 
    for(int i = 0; i < 10; i++)
    {
      // Ten overlapping segments fade from yellow on the left to blue on the right; segment i
      // starts at progress*i/10 and is 1+progress/10 wide, so progress 36 gives 4 px segments at
      // offsets 0, 3, 7 and so on up to 32.
      g.setColor(((255 * (10 - i)) / 10), ((255 * (10 - i)) / 10), ((255 * (i + 1)) / 10));
      g.fillRect(screenWidth / 2 - 18 + ((progress * i) / 10), screenHeight - 10, 1 + (progress / 10), 4); // bar
    }
     
  }
  
  void setProgress(int val)  
  {
    // Converts a percentage to pixels, so 50 gives 18.
    progress = ((val * barLength) / 100);
    try
    {
      repaint();
      // serviceRepaints blocks until paint has run, so each step is shown before the next slow
      // construction begins.
      serviceRepaints();
      System.gc();
      Thread.sleep(25);
    }catch(Exception e){}
  }

  void loadAll()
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
    // The display switches to the game screen once its thread is running.
    Display.getDisplay(TalroZo_2.midlet).setCurrent(TalroZo_2.gameScreen);
    setProgress(100);
    TalroZo_2.playSound(0, 1);
  }

  public void run() 
  {
    // Load all in background...
    try
    {
      loadAll();
    }catch(Exception e){}

    // Runs even when loadAll throws, since its exceptions are caught above.
    releaseResources();
    TalroZo_2.canvas = null;
    TalroZo_2.loadingThread = null;
    System.gc();
  }

}
