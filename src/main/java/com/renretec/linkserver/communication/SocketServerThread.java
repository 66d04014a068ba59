/*
 * Accepts plain TCP connections: the constructor creates an unbound socket from the default
 * factory, and run() loops on accept(), passing each new socket to the subclass's
 * createConnectionThread and starting the thread it returns. bind() from the base class has to be
 * called before the thread is started. The loop ends when the thread is interrupted, or when the
 * socket fails while the server is stopping or restarting, and shutdown() then closes the socket.
 */
package com.renretec.linkserver.communication;

import com.renretec.linkserver.Server;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.channels.AsynchronousCloseException;

import javax.net.ServerSocketFactory;

import org.apache.log4j.Logger;

public abstract class SocketServerThread extends AbstractSocketServerThread
{

    public SocketServerThread(int port, Logger logger, String objectName) throws IOException
    {
        super(port, logger, objectName);

        ServerSocketFactory ssf = ServerSocketFactory.getDefault();
        ServerSocket serverSocket = ssf.createServerSocket();
        // Address reuse is set while the socket is still unbound, as ServerSocket requires, so a
        // restarted server can bind the port again soon after the old socket closed.
        serverSocket.setReuseAddress(true);
        setServerSocket(serverSocket);
    }

    protected abstract Thread createConnectionThread(Socket socket) throws IOException;

    @Override
    public void run()
    {
        while (!isInterrupted())
        {
            try
            {
                // Listen for a TCP connection request.
                Socket socket = null;
                socket = getServerSocket().accept();

                if (socket != null)
                {
                    getLogger().info("New connection to " + getObjectName() + " port from " + socket.getInetAddress().getHostAddress() + ":" + socket.getPort());
                    Thread connectionController = createConnectionThread(socket);
                    connectionController.start();
                }

            } catch (AsynchronousCloseException ex)
            {
                // During stop or restart, this exception is the expected result of shutdown()
                // closing the socket and ends the loop; at any other time it is logged, the loop
                // pauses and then keeps listening.
                if (!Server.isStopping() && !Server.isRestarting())
                {
                    reportError(ex);
                } else
                {
                    getLogger().info("Stopping " + getObjectName() + " controller: " + ex.toString());
                    break;
                }
            } catch (SocketException ex)
            {
                if (!Server.isStopping() && !Server.isRestarting())
                {
                    reportError(ex);
                } else
                {
                    getLogger().info("Stopping " + getObjectName() + " controller: " + ex.toString());
                    break;
                }
            } catch (Exception ex)
            {
                // Any other failure, such as an IOException from createConnectionThread, is
                // reported and the loop goes on with the next accept.
                reportError(ex);
            }
        }

        shutdown();
    }

}
