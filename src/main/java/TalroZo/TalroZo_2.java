/*
 * Serves as the MIDlet entry point and the shared state for the other classes. startApp shows a
 * LoadingCanvas and starts it as a thread, and that thread builds the game objects. Static fields
 * hold the game state number, the sound and vibration settings, a shared Random and one input
 * stream. The resource reader helpers and NetworkThread both read from that stream, and the
 * helpers decode single bytes, little-endian shorts and ints, and byte strings. The toggle methods
 * flip a setting and rewrite the matching label in GameData.menuLabels.
 */
package TalroZo;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class TalroZo_2
  extends MIDlet
  implements SoundListener
{
  void shortGcPause()
  {
    try
    {
      Runtime.getRuntime().gc();
      Thread.sleep(10L);
    }
    catch (Exception e) {}
  }
  
  void longGcPause()
  {
    try
    {
      Runtime.getRuntime().gc();
      Thread.sleep(100L);
    }
    catch (Exception e) {}
  }
  
  public void soundStateChanged(Sound sound, int event) {}
  
  static int versionNumber = 3;
  static String langCode = "us";
  static Random random = new Random();
  static LoadingCanvas canvas;
  static Thread loadingThread = null;
  static TalroZo_2 midlet;
  static MainCanvas gameScreen = null;
  static Thread gameThread = null;
  static Particles particles = null;
  static GameData gameData = null;
  static int state;
  static int vibraOn = 0;
  static int soundOn = 1;
  static int currentSound = -1;
  static String savedLogin = "";
  static String savedPassword = "";
  static InputStream resourceStream = null;
  static byte[] readBuffer1 = new byte[1];
  static byte[] readBuffer2 = new byte[2];
  static byte[] readBuffer4 = new byte[4];
  static byte[] readBytes = null;
  static int readValue;
  
  public TalroZo_2()
  {
    shortGcPause();
  }
  
  public void startApp()
  {
    midlet = this;
    state = 0;
    canvas = new LoadingCanvas();
    
    System.gc();
    Display.getDisplay(this).setCurrent(canvas);
    loadingThread = new Thread(canvas);
    loadingThread.start();
    
    System.gc();
  }
  
  public void pauseApp() {}
  
  public void destroyApp(boolean b) {}
  
  void quit()
  {
    // The state is set to 666 before the display is cleared and the MIDlet is destroyed.
    state = 666;
    Display.getDisplay(this).setCurrent(null);
    destroyApp(false);
    notifyDestroyed();
  }
  
  static void toggleSound()
  {
    if (soundOn == 1) {
      soundOn = 0;
    } else {
      soundOn = 1;
    }
    switch (soundOn)
    {
    case 0: 
      GameData.menuLabels[2] = "Sound : Off";
      break;
    case 1: 
      // Turning sound on plays sound 5 as feedback; turning it off plays nothing.
      playSound(5, 1); GameData.menuLabels[2] = "Sound : On";
    }
  }
  
  static void toggleVibra()
  {
    if (vibraOn == 1) {
      vibraOn = 0;
    } else {
      vibraOn = 1;
    }
    switch (vibraOn)
    {
    case 0: 
      GameData.menuLabels[3] = "Vibra : Off";
      break;
    case 1: 
      vibrate(100, 100); GameData.menuLabels[3] = "Vibra : On";
    }
  }
  
  static void playSound(int nSndCode, int stopCurrent)
  {
    if (soundOn == 0) {
      return;
    }
    stopSound();
    // The code is recorded even when nothing plays, so a later stopSound targets it.
    // gameScreen.isShown is reached only for a non-null song, because && stops early.
    currentSound = nSndCode;
    if ((MainCanvas.songs[nSndCode] != null) && (gameScreen.isShown())) {
      MainCanvas.songs[nSndCode].play(stopCurrent);
    }
  }
  
  static void stopSound()
  {
    // A failed play or an empty table stops nothing; -1 means no sound has been requested yet.
    if ((MainCanvas.songs.length > 0) && (currentSound != -1) && (MainCanvas.songs[currentSound] != null)) {
      MainCanvas.songs[currentSound].stop();
    }
  }
  
  static void vibrate(int duration, int intensity)
  {
    if (vibraOn == 0) {
      return;
    }
    try
    {
      DeviceControl.startVibra(duration, intensity);
    }
    catch (Exception ex) {}
  }
  
  static void openResource(String name)
  {
    resourceStream = null;
    
    System.gc();
    try
    {
      // The path is absolute, so it resolves under /TalroZo/res/ whatever the class; a failure
      // leaves resourceStream null.
      resourceStream = new Object().getClass().getResourceAsStream("/TalroZo/res/" + name);
    }
    catch (Exception ex) {}
  }
  
  static void closeResource()
  {
    if (resourceStream != null) {
      try
      {
        resourceStream.close();
        // The stream is cleared only after a successful close, so a close that throws leaves it in
        // place.
        resourceStream = null;
        midlet.shortGcPause();
      }
      catch (Exception ex) {}
    }
  }
  
  static int readUnsignedByte()
  {
    try
    {
      resourceStream.read(readBuffer1);
    }
    catch (Exception ex) {}
    // Maps the signed byte to 0..255, e.g. -1 becomes 255. A failed read is ignored and returns
    // whatever byte the buffer held before.
    readValue = readBuffer1[0] < 0 ? readBuffer1[0] + 256 : readBuffer1[0];
    
    return readValue;
  }
  
  // little-endian 16-bit value
  static int readShort()
  {
    try
    {
      resourceStream.read(readBuffer2);
    }
    catch (Exception ex) {}
    readValue = (readBuffer2[1] << 8) + readBuffer2[0];
    if (readBuffer2[0] < 0) {
      readValue += 256;
    }
    return readValue;
  }
  
  // little-endian 32-bit value
  static int readInt() throws IOException
  {
    try
    {
      // readFully either fills all four bytes or throws EOFException, which is passed to the
      // caller. Runtime errors such as a null stream are swallowed and leave the previous bytes in
      // the buffer.
      new DataInputStream(resourceStream).readFully(readBuffer4);
    }
    catch (RuntimeException ex) {}
    // The lowest byte comes first: the bytes 01 00 00 00 give 1.
    readValue = ((readBuffer4[3] & 0xFF) << 24 | (readBuffer4[2] & 0xFF) << 16 | (readBuffer4[1] & 0xFF) << 8 | readBuffer4[0] & 0xFF);
    
    return readValue;
  }
  
  static String readString(int len) throws IOException
  {
    readBytes = null;
    String str = null;
    try
    {
      ByteArrayOutputStream out = new ByteArrayOutputStream(len < 256 ? len : 256);
      readBytes = new byte[len < 256 ? len : 256];
      int total = 0;
      // Reads in chunks of at most 256 bytes until len bytes are read or the stream ends, so 600
      // is read as 256, 256 and 88. A short stream gives a shorter string, and 0 gives an empty
      // one.
      while (total < len)
      {
        int n = resourceStream.read(readBytes, 0, Math.min(readBytes.length, len - total));
        if (n < 0) {
          break;
        }
        out.write(readBytes, 0, n);
        total += n;
      }
      // The bytes are decoded with the platform default encoding.
      str = new String(out.toByteArray(), 0, total);
      readBytes = null;
      midlet.shortGcPause();
    }
    catch (RuntimeException e) {}
    // A negative len throws a runtime exception in the buffer setup, which is caught, so null is
    // returned.
    return str;
  }
}
