/*
 * Thread serving one SSL client connection. It completes the handshake, wraps the socket in a
 * BlockingChannel and creates a ClientController for it. It then calls the controller's run until
 * that returns false or the thread is interrupted. Whatever the outcome, the finally block shuts
 * down the controller if one was created, then shuts down the thread itself.
 */
package com.renretec.linkserver.client;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.util.AggreGateThread;
import com.renretec.aggregate.common.util.BlockingChannel;
import com.renretec.aggregate.common.util.ThreadManager;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;

import javax.net.ssl.SSLSocket;

public class ClientThread extends AggreGateThread
{
  private final SSLSocket socket;
  
  public ClientThread(ThreadManager threadManager, SSLSocket socket)
  {
    super(threadManager);
    
    setName("ClientThread/" + getOriginalName());
    
    this.socket = socket;
    
    // Client certificates are not requested during the handshake.
    this.socket.setWantClientAuth(false);
  }
  
  @Override
  public void run()
  {
    ClientController controller = null;
    
    Log.CLIENTS.debug("New client thread started");
    
    try
    {
      // The handshake comes first, so a failed handshake reaches the catch block before any
      // controller exists.
      socket.startHandshake();
      
      socket.setKeepAlive(true);
      
      Log.CLIENTS.debug("SSL handshake complete");
      
      BlockingChannel dataChannel = new BlockingChannel(socket);
      
      controller = new ClientController(Lsres.get().getString("srvDesktop"), socket.getInetAddress().getHostAddress(), dataChannel, Server.getContextManager(), Server.getClientThreadsPool(), Server.getFormatCache(), Server.getConfig().getExtMaxEventQueueLength());
      
      // All work happens inside controller.run; the empty body only repeats the call.
      while (controller.run() && !isInterrupted())
      {
        // Do nothing
      }
      
      Log.CLIENTS.info("Exiting client thread");
    } catch (Exception ex)
    {
      // Any exception, including a handshake failure, is logged at info level and not rethrown.
      Log.CLIENTS.info("Interrupting client thread: ", ex);
    } finally
    {
      // Thread.interrupted is static and clears the current thread's interrupt flag, so the
      // cleanup below starts with the flag cleared.
      Thread.currentThread().interrupted();
      
      // controller is still null when the failure came before its construction.
      if (controller != null)
      {
        controller.shutdown();
      }
      
      shutdown();
    }
  }
}
