/*
 * Adds a socket read timeout to a Ganymed SSH-2 connection by reflection: it reads Connection's
 * private field tm, then a field sock searched from tm's class upward.
 */
package ch.ethz.ssh2;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;

/**
 * Stand-in for ch.ethz.ssh2.ConnectionT, a Ganymed SSH-2 connection whose reads can time out; the
 * class is not in the served ganymed-ssh2 build. It is ganymed's {@link Connection} plus
 * {@link #setSoTimeout(int)}, which sets the read timeout of the connection's socket: when the
 * server sends nothing for that long the connection is closed and the session's streams end.
 */
public class ConnectionT extends Connection
{
  public ConnectionT(String hostname, int port)
  {
    super(hostname, port);
  }
  
  /**
   * Sets the socket read timeout in milliseconds (0 for none). Call it after connect.
   */
  public void setSoTimeout(int timeout) throws IOException
  {
    Socket socket = getSocket();
    if (socket == null)
    {
      throw new IllegalStateException("Not connected");
    }
    socket.setSoTimeout(timeout);
  }
  
  private Socket getSocket() throws IOException
  {
    try
    {
      Field tmField = Connection.class.getDeclaredField("tm");
      tmField.setAccessible(true);
      Object tm = tmField.get(this);
      if (tm == null)
      {
        return null;
      }
      for (Class<?> type = tm.getClass(); type != null; type = type.getSuperclass())
      {
        try
        {
          Field sockField = type.getDeclaredField("sock");
          sockField.setAccessible(true);
          return (Socket) sockField.get(tm);
        }
        catch (NoSuchFieldException ex)
        {
          // Declared by a superclass
        }
      }
      throw new NoSuchFieldException("sock");
    }
    catch (ReflectiveOperationException ex)
    {
      throw new IOException("Unable to reach the connection's socket", ex);
    }
  }
}
