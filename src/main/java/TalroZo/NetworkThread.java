/*
 * Runs one HTTP exchange with a score server on its own thread; run picks upload when
 * TalroZo_2.state is 14 and download when it is 18. Each response is read through the shared
 * TalroZo_2.resourceStream with its little-endian readInt and readString helpers. The results go
 * into static MainCanvas and GameData fields, and TalroZo_2.state is then set to pass control
 * back. The static active flag is set to 1 by the constructor and cleared by cancel, and it is
 * checked between steps so that a cancelled exchange returns without changing the state.
 */
package TalroZo;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

class NetworkThread
  extends Thread
{
  static HttpConnection connection;
  static int active;
  
  NetworkThread()
  {
    active = 1;
  }
  
  void download()
  {
    // The download request sends the version, language code and MainCanvas.resultLevel as query
    // parameters.
    String url = MainCanvas.loadUrl + "?version=" + TalroZo_2.versionNumber + "&language=" + TalroZo_2.langCode + "&level=" + MainCanvas.resultLevel;
    
    MainCanvas.motd = "\n";
    // Starts at -1 so that a failure before the first read still counts as nonzero and leads to
    // the message screen below.
    MainCanvas.localRank = -1;
    try
    {
      if (active == 0) {
        return;
      }
      connection = (HttpConnection)Connector.open(url);
      connection.setRequestMethod("POST");
      connection.setRequestProperty("Connection", "close");
      TalroZo_2.resourceStream = connection.openInputStream();
      if (active == 0) {
        return;
      }
      MainCanvas.bannerText = "Downloading ...";
      MainCanvas.localRank = TalroZo_2.readInt();
      // A leading 0 means a table follows: a count, then for each entry a length-prefixed name and
      // an int time. Any other value is followed by one length-prefixed message.
      if (MainCanvas.localRank == 0)
      {
        // The first three slots are cleared so that a table shorter than three leaves no old
        // entries.
        for (int i = 0; i < 3; i++)
        {
          GameData.recordNames[i] = "";
          GameData.recordTimes[i] = 0;
        }
        int count = TalroZo_2.readInt();
        // Entries beyond the array lengths are left unread; the stream is closed afterwards
        // anyway.
        for (int i = 0; (i < count) && (i < GameData.recordNames.length) && (i < GameData.recordTimes.length); i++)
        {
          GameData.recordNames[i] = TalroZo_2.readString(TalroZo_2.readInt());
          GameData.recordTimes[i] = TalroZo_2.readInt();
        }
      }
      else
      {
        MainCanvas.motd = (MainCanvas.motd + TalroZo_2.readString(TalroZo_2.readInt()));
      }
      MainCanvas.setNameText(GameData.recordNames[MainCanvas.cursor]);
      MainCanvas.bannerText = "Done !";
    }
    catch (ConnectionNotFoundException ex)
    {
      MainCanvas.motd += "Internet connexion not found ...";
      MainCanvas.bannerText = "Error !";
    }
    catch (IOException e)
    {
      MainCanvas.motd += "A error occured. Check your connection and try again later.\n\nIf the problem persists, try switchting your phone language to English.";
      
      MainCanvas.bannerText = "Error !";
    }
    // After cancel, the thread returns here without closing or changing the state, since cancel
    // has already closed the connection.
    if (active == 0) {
      return;
    }
    closeConnection();
    TalroZo_2.closeResource();
    MainCanvas.blinkCount = 0;
    MainCanvas.timer = 0;
    if (MainCanvas.localRank != 0)
    {
      MainCanvas.wrapText(2, 2, MainCanvas.W - 4, MainCanvas.H - 4, MainCanvas.motd, MainCanvas.boldBFont);
      
      MainCanvas.cursor = 0;
      TalroZo_2.state = 16;
    }
    else
    {
      TalroZo_2.state = 7;
    }
  }
  
  void upload()
  {
    MainCanvas.motd = "\n";
    if (active == 0) {
      return;
    }
    try
    {
      connection = (HttpConnection)Connector.open(MainCanvas.addUrl + "?version=" + TalroZo_2.versionNumber + "&language=" + TalroZo_2.langCode + "&level=" + GameData.levelIndex + "&login=" + MainCanvas.urlEncode(MainCanvas.username) + "&time=" + GameData.recordTimes[GameData.recordSlot] + "&name=" + MainCanvas.urlEncode(GameData.recordNames[GameData.recordSlot]));
      
      connection.setRequestMethod("POST");
      connection.setRequestProperty("Connection", "close");
      // the password goes in the request body, not in the URL
      connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      OutputStream out = connection.openOutputStream();
      // The request properties are set before openOutputStream, because HttpConnection accepts
      // them only before the body is written.
      out.write(("password=" + MainCanvas.urlEncode(MainCanvas.password)).getBytes());
      out.close();
      TalroZo_2.resourceStream = connection.openInputStream();
      if (active == 0) {
        return;
      }
      MainCanvas.bannerText = "Uploading ...";
      MainCanvas.localRank = TalroZo_2.readInt();
      MainCanvas.motd += TalroZo_2.readString(TalroZo_2.readInt());
      MainCanvas.bannerText = "Done !";
    }
    catch (ConnectionNotFoundException ex)
    {
      // The failure kinds get distinct ranks, 3 when no connection is found and 2 for other I/O
      // errors, while a successful reply sets the rank from the server.
      MainCanvas.localRank = 3;
      MainCanvas.motd += "Internet connexion not found ...";
      MainCanvas.bannerText = "Error !";
    }
    catch (IOException ex)
    {
      MainCanvas.localRank = 2;
      MainCanvas.motd += "A error occured. Check your connection and try again later.\n\nIf the problem persists, try switchting your phone language to English.";
      
      MainCanvas.bannerText = "Error !";
    }
    if (active == 0) {
      return;
    }
    closeConnection();
    TalroZo_2.closeResource();
    
    MainCanvas.wrapText(2, 2, MainCanvas.W - 4, MainCanvas.H - 4, MainCanvas.motd, MainCanvas.boldBFont);
    
    MainCanvas.cursor = 0;
    if (active == 0) {
      return;
    }
    // Unlike download, upload always moves to the same state, whether the exchange succeeded or
    // failed.
    TalroZo_2.state = 15;
  }
  
  public void run()
  {
    if (TalroZo_2.state == 14) {
      upload();
    } else if (TalroZo_2.state == 18) {
      download();
    }
  }
  
  void closeConnection()
  {
    try
    {
      if (connection != null) {
        connection.close();
      }
    }
    catch (Exception ex) {}
  }
  
  void cancel()
  {
    // Closing the connection and the stream first makes a read blocked in this thread fail with an
    // IOException, and then the cleared flag stops it at its next check.
    closeConnection();
    TalroZo_2.closeResource();
    active = 0;
  }
}
