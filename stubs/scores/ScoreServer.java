// Stand-in for the game's high-score server, which can't be reached from here: a small HTTP
// server that keeps each level's records in memory and answers load_record.php and
// add_record.php in the form NetworkThread reads (32-bit little-endian ints, strings as a
// length and then their bytes). An upload's password comes in the POST body, never in the URL.
// The game reaches it as its HTTP proxy (http.proxyHost and http.proxyPort), so the game keeps
// its own URLs.
package scores;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class ScoreServer implements HttpHandler
{
  static final int LEVELS = 8;
  static final int TOP = 3;

  /** Per level, the records as { name, time } sorted by time, best first. */
  Vector[] records = new Vector[LEVELS];
  /** Login to password: a login is registered by its first upload; guest needs no account. */
  Hashtable accounts = new Hashtable();
  HttpServer server;

  public ScoreServer(int port) throws IOException
  {
    for (int i = 0; i < LEVELS; i++)
      records[i] = new Vector();
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", this);
    server.start();
  }

  public int port()
  {
    return server.getAddress().getPort();
  }

  public void stop()
  {
    server.stop(0);
  }

  public void handle(HttpExchange exchange) throws IOException
  {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    String path = exchange.getRequestURI().getPath();
    Hashtable query = parse(exchange.getRequestURI().getRawQuery());
    Hashtable form = parse(new String(exchange.getRequestBody().readAllBytes(), "ISO-8859-1"));
    int level = number(query.get("level"));
    if (!"3".equals(query.get("version")))
      refuse(body, "This version of the game is no longer served. Please update it.");
    else if (level < 0 || level >= LEVELS)
      refuse(body, "Unknown level.");
    else if (path.endsWith("/load_record.php"))
      load(body, level);
    else if (path.endsWith("/add_record.php"))
      add(body, level, query, (String) form.get("password"));
    else
      refuse(body, "Unknown request.");
    exchange.sendResponseHeaders(200, body.size());
    OutputStream out = exchange.getResponseBody();
    body.writeTo(out);
    out.close();
  }

  synchronized void load(ByteArrayOutputStream body, int level)
  {
    Vector list = records[level];
    int count = Math.min(TOP, list.size());
    writeInt(body, 0);
    writeInt(body, count);
    for (int i = 0; i < count; i++)
    {
      Object[] record = (Object[]) list.elementAt(i);
      writeString(body, (String) record[0]);
      writeInt(body, ((Integer) record[1]).intValue());
    }
  }

  synchronized void add(ByteArrayOutputStream body, int level, Hashtable query, String password)
  {
    String name = (String) query.get("name");
    String login = (String) query.get("login");
    int time = number(query.get("time"));
    if (name == null || name.length() == 0 || time <= 0 || login == null || login.length() == 0 || password == null)
    {
      refuse(body, "Incomplete record.");
      return;
    }
    if (!login.equals("guest"))
    {
      if (!accounts.containsKey(login))
        accounts.put(login, password);
      else if (!accounts.get(login).equals(password))
      {
        refuse(body, "Wrong password for " + login + ".");
        return;
      }
    }
    Vector list = records[level];
    int rank = 0;
    while (rank < list.size() && ((Integer) ((Object[]) list.elementAt(rank))[1]).intValue() <= time)
      rank++;
    list.insertElementAt(new Object[] { name, new Integer(time) }, rank);
    writeInt(body, 0);
    writeString(body, "Record of " + name + " saved for " + login + ": rank " + (rank + 1) + " on level " + (level + 1) + ".");
  }

  static void refuse(ByteArrayOutputStream body, String message)
  {
    writeInt(body, 1);
    writeString(body, message);
  }

  static Hashtable parse(String rawQuery)
  {
    Hashtable query = new Hashtable();
    if (rawQuery == null)
      return query;
    StringTokenizer pairs = new StringTokenizer(rawQuery, "&");
    while (pairs.hasMoreTokens())
    {
      String pair = pairs.nextToken();
      int eq = pair.indexOf('=');
      if (eq > 0)
        query.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
    }
    return query;
  }

  static String decode(String value)
  {
    try
    {
      return URLDecoder.decode(value, "ISO-8859-1");
    }
    catch (UnsupportedEncodingException e)
    {
      return value;
    }
  }

  static int number(Object value)
  {
    try
    {
      return Integer.parseInt((String) value);
    }
    catch (RuntimeException e)
    {
      return -1;
    }
  }

  static void writeInt(ByteArrayOutputStream out, int value)
  {
    for (int i = 0; i < 4; i++)
      out.write(value >> (8 * i));
  }

  static void writeString(ByteArrayOutputStream out, String text)
  {
    byte[] bytes;
    try
    {
      bytes = text.getBytes("ISO-8859-1");
    }
    catch (UnsupportedEncodingException e)
    {
      bytes = text.getBytes();
    }
    writeInt(out, bytes.length);
    out.write(bytes, 0, bytes.length);
  }

  public static void main(String[] args) throws IOException
  {
    ScoreServer scores = new ScoreServer(Integer.parseInt(args.length > 0 ? args[0] : "8765"));
    System.out.println("Score stand-in listening on 127.0.0.1:" + scores.port());
  }
}
