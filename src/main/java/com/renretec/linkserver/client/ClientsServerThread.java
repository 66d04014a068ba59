/*
 * SSL listener for client connections. It hands each accepted socket to a new ClientThread that
 * shares this server thread's thread manager, and it logs to the clients log.
 */
package com.renretec.linkserver.client;

import com.renretec.aggregate.common.Log;
import com.renretec.linkserver.communication.SslSocketServerThread;

import java.io.IOException;

import javax.net.ssl.SSLSocket;

public class ClientsServerThread extends SslSocketServerThread
{
  public ClientsServerThread(int port) throws IOException
  {
    super(port, Log.CLIENTS, "clients");
  }
  
  @Override
  protected Thread createConnectionThread(SSLSocket socket)
  {
    return new ClientThread(getThreadManager(), socket);
  }
}
