/*
 * Runs one HTTP exchange with a score server on its own thread: run uploads when the game state is
 * 14 and downloads when it is 18. Results are written straight into static fields of GameCanvas
 * and LevelScreen, and the game state is then set to the next screen. The static active flag lets
 * cancel, called from another thread, close the connection. The exchange checks the flag between
 * steps and, once it is 0, returns at the next check without touching the state.
 */
package TalroZo;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

class SyncThread extends Thread
{
  /**
   * 1 while the exchange may proceed, 0 once cancel is called; each new SyncThread sets it back to
   * 1.
   */
  static int active;
  /**
   * Static so cancel can close the connection the running thread is blocked on.
   */
  static HttpConnection connection;

  SyncThread()
  {
    active = 1;
  }
  
  void download()
  {
    String serviceUrl = GameCanvas.loadRecordUrl + "?version=" + TalroZo_2.versionNumber + "&language=" + TalroZo_2.langCode + "&level=" + GameCanvas.selectedLevel;
    // Messages are appended after this leading newline.
    GameCanvas.pendingName = "\n";
    // The value -1 remains when the request fails before the reply is read, which leads to the
    // message screen below.
    GameCanvas.pendingRank = -1;
    
    try
    {
      if(active == 0) return;
      connection = (HttpConnection)Connector.open(serviceUrl);
      TalroZo_2.resourceStream = connection.openInputStream();
      if(active == 0) return;
      GameCanvas.statusText = "Downloading ...";
      // A rank of 0 means success and is followed by a count and then name and time pairs, each
      // name sent as a length and then its characters; any other value is followed by one error
      // message.
      GameCanvas.pendingRank = TalroZo_2.readInt();

      if(GameCanvas.pendingRank == 0)
      {
        // Get times
        for(int i=0; i < 3; i++)
        {
          LevelScreen.bestNames[i] = "";
          LevelScreen.bestTimes[i] = 0;
        }
        int maxIndex = TalroZo_2.readInt();
        // The count from the server is capped by both array lengths, so extra entries are left
        // unread.
        for(int i = 0; i < maxIndex && i < LevelScreen.bestNames.length && i < LevelScreen.bestTimes.length; i++)
        {
          LevelScreen.bestNames[i] = TalroZo_2.readString(TalroZo_2.readInt());
          LevelScreen.bestTimes[i] = TalroZo_2.readInt();
        }
      }
      else
      {
        // Error message from the server
        GameCanvas.pendingName += TalroZo_2.readString(TalroZo_2.readInt());
      }
    
      // scrollOffset must be a valid index into bestNames.
      GameCanvas.setNameText(LevelScreen.bestNames[GameCanvas.scrollOffset]);
      GameCanvas.statusText = "Done !";  
    }
    catch (ConnectionNotFoundException e)
    {
      GameCanvas.pendingName += "Internet connexion not found ...";
      GameCanvas.statusText = "Error !";
    }
    catch (IOException e)
    {
      GameCanvas.pendingName += "A error occured. Check your connection and try again later.";
      GameCanvas.statusText = "Error !";
    }
    
    if(active == 0) return;
      
    closeConnection();
    TalroZo_2.closeResource();
    GameCanvas.messageTimer = 0;
    GameCanvas.nameScrollTimer = 0; 
    // Any non-zero rank, including -1 after a failed request, wraps the message and shows state
    // 16; success goes to state 7.
    if(GameCanvas.pendingRank != 0)
    {
      GameCanvas.wrapText(2, 2, GameCanvas.screenWidth - 4, GameCanvas.screenHeight - 4,
                          GameCanvas.pendingName, GameCanvas.boldFont);
      GameCanvas.scrollOffset = 0;
      TalroZo_2.state = 16; 
    }
    else
    {
      TalroZo_2.state = 7;      
    }
  }

  void upload()
  {
    GameCanvas.pendingName = "\n";
    // Our upload process
    if(active == 0) return;
    try
    {
      // The entry at rankSlot supplies the time and name; login and name are URL-encoded.
      String serviceUrl = GameCanvas.addRecordUrl +  "?version=" + TalroZo_2.versionNumber + "&language=" + TalroZo_2.langCode + "&level=" + LevelScreen.levelIndex +
                                                    "&login=" + GameCanvas.urlEncode(GameCanvas.userName) +
                                                    "&time=" + LevelScreen.bestTimes[LevelScreen.rankSlot] + 
                                                    "&name=" + GameCanvas.urlEncode(LevelScreen.bestNames[LevelScreen.rankSlot]); 
      connection = (HttpConnection)Connector.open(serviceUrl);
      // the password goes in the request body, not in the URL
      connection.setRequestMethod("POST");
      connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      OutputStream out = connection.openOutputStream();
      // The body must be written and closed before openInputStream, which sends the request.
      out.write(("password=" + GameCanvas.urlEncode(GameCanvas.password)).getBytes());
      out.close();
      TalroZo_2.resourceStream = connection.openInputStream();
      if(active == 0) return;
      GameCanvas.statusText = "Uploading ...";
      // The reply is a rank code followed by a length-prefixed message.
      GameCanvas.pendingRank = TalroZo_2.readInt();      
      GameCanvas.pendingName += TalroZo_2.readString(TalroZo_2.readInt());
      GameCanvas.statusText = "Done !";          
    }
    catch (ConnectionNotFoundException e)
    {
      // Without a reply, pendingRank is set to 3 here and to 2 for other I/O errors.
      GameCanvas.pendingRank = 3;
      GameCanvas.pendingName += "Internet connexion not found ...";
      GameCanvas.statusText = "Error !";
    }
    catch (IOException e)
    {
      GameCanvas.pendingRank = 2;
      GameCanvas.pendingName += "A error occured. Check your connection and try again later.";
      GameCanvas.statusText = "Error !";
    }
    
    if(active == 0) return;
    
    closeConnection();
    TalroZo_2.closeResource();
    
    GameCanvas.wrapText(2, 2, GameCanvas.screenWidth - 4, GameCanvas.screenHeight - 4,
                        GameCanvas.pendingName, GameCanvas.boldFont);
    GameCanvas.scrollOffset = 0;
    // Checked again after wrapping, so a cancel during it still leaves the state unchanged.
    if(active == 0) return;          
    TalroZo_2.state = 15;      
  }

  public void run()
  {
    if(TalroZo_2.state == 14) upload();
    else if(TalroZo_2.state == 18) download();
  }

  void closeConnection()
  {
    try
    {
      // Errors from close are ignored, so a second call after cancel does not throw.
      if(connection != null) connection.close();
    } catch(Exception e){}
  }

  void cancel()
  {
    // Closing first unblocks a thread waiting on the connection; setting active to 0 then makes
    // its later checks return.
    closeConnection();
    TalroZo_2.closeResource();
    active = 0;
  }
}
