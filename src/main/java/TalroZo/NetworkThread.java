package TalroZo;

import java.io.IOException;

import javax.microedition.io.Connection;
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
    String url = MainCanvas.loadRecordUrl + "?version=" + TalroZo_2.versionNumber + "&language=" + TalroZo_2.langCode + "&level=" + MainCanvas.selectedLevel;
    
    MainCanvas.serverNote = "\n";
    MainCanvas.recordIndex = -1;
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
      MainCanvas.statusText = "Downloading ...";
      MainCanvas.recordIndex = TalroZo_2.readInt();
      if (MainCanvas.recordIndex == 0)
      {
        for (int i = 0; i < 3; i++)
        {
          GameData.recordNames[i] = "";
          GameData.recordTimes[i] = 0;
        }
        int count = TalroZo_2.readInt();
        for (int i = 0; (i < count) && (i < GameData.recordNames.length) && (i < GameData.recordTimes.length); i++)
        {
          GameData.recordNames[i] = TalroZo_2.readString(TalroZo_2.readInt());
          GameData.recordTimes[i] = TalroZo_2.readInt();
        }
      }
      else
      {
        MainCanvas.serverNote = (MainCanvas.serverNote + TalroZo_2.readString(TalroZo_2.readInt()));
      }
      MainCanvas.setNameLabel(GameData.recordNames[MainCanvas.cursor]);
      MainCanvas.statusText = "Done !";
    }
    catch (ConnectionNotFoundException ex)
    {
      MainCanvas.serverNote += "Internet connexion not found ...";
      MainCanvas.statusText = "Error !";
    }
    catch (IOException e)
    {
      MainCanvas.serverNote += "A error occured. Check your connection and try again later.\n\nIf the problem persists, try switchting your phone language to English.";
      
      MainCanvas.statusText = "Error !";
    }
    if (active == 0) {
      return;
    }
    closeConnection();
    TalroZo_2.closeResource();
    MainCanvas.blinkTick = 0;
    MainCanvas.scrollTick = 0;
    if (MainCanvas.recordIndex != 0)
    {
      MainCanvas.wrapText(2, 2, MainCanvas.screenWidth - 4, MainCanvas.screenHeight - 4, MainCanvas.serverNote, MainCanvas.boldFont);
      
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
    MainCanvas.serverNote = "\n";
    if (active == 0) {
      return;
    }
    try
    {
      connection = (HttpConnection)Connector.open(MainCanvas.addRecordUrl + "?version=" + TalroZo_2.versionNumber + "&language=" + TalroZo_2.langCode + "&level=" + GameData.levelId + "&login=" + MainCanvas.urlEncode(MainCanvas.userName) + "&password=" + MainCanvas.urlEncode(MainCanvas.password) + "&time=" + GameData.recordTimes[GameData.levelEndByCrusher] + "&name=" + MainCanvas.urlEncode(GameData.recordNames[GameData.levelEndByCrusher]));
      
      connection.setRequestMethod("POST");
      connection.setRequestProperty("Connection", "close");
      TalroZo_2.resourceStream = connection.openInputStream();
      if (active == 0) {
        return;
      }
      MainCanvas.statusText = "Uploading ...";
      MainCanvas.recordIndex = TalroZo_2.readInt();
      MainCanvas.serverNote += TalroZo_2.readString(TalroZo_2.readInt());
      MainCanvas.statusText = "Done !";
    }
    catch (ConnectionNotFoundException ex)
    {
      MainCanvas.recordIndex = 3;
      MainCanvas.serverNote += "Internet connexion not found ...";
      MainCanvas.statusText = "Error !";
    }
    catch (IOException ex)
    {
      MainCanvas.recordIndex = 2;
      MainCanvas.serverNote += "A error occured. Check your connection and try again later.\n\nIf the problem persists, try switchting your phone language to English.";
      
      MainCanvas.statusText = "Error !";
    }
    if (active == 0) {
      return;
    }
    closeConnection();
    TalroZo_2.closeResource();
    
    MainCanvas.wrapText(2, 2, MainCanvas.screenWidth - 4, MainCanvas.screenHeight - 4, MainCanvas.serverNote, MainCanvas.boldFont);
    
    MainCanvas.cursor = 0;
    if (active == 0) {
      return;
    }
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
        ((Connection)connection).close();
      }
    }
    catch (Exception ex) {}
  }
  
  void cancel()
  {
    closeConnection();
    active = 0;
  }
}
