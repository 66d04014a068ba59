/*
 * Accepts TLS connections in the same way as the plain listener: the constructor builds an unbound
 * SSL server socket from the default SSL factory, and run() hands each accepted SSLSocket to the
 * subclass's createConnectionThread and starts the returned thread. bind() must have been called
 * first. During stop or restart, closing the socket ends the loop. Other failures are reported and
 * retried, and shutdown() runs when the loop exits.
 */
package com.renretec.linkserver.communication;

import com.renretec.aggregate.common.util.AggreGateThread;
import com.renretec.linkserver.Server;

import java.io.IOException;
import java.net.SocketException;
import java.nio.channels.AsynchronousCloseException;
import java.util.Arrays;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;

import org.apache.log4j.Logger;

public abstract class SslSocketServerThread<T extends AggreGateThread> extends AbstractSocketServerThread<T>
{

    public SslSocketServerThread(int port, Logger logger, String objectName) throws IOException
    {
        super(port, logger, objectName);

        SSLServerSocketFactory sslssf = (SSLServerSocketFactory) SSLServerSocketFactory.getDefault();
        SSLServerSocket serverSocket = (SSLServerSocket) sslssf.createServerSocket();
        serverSocket.setReuseAddress(true);

        // Only the provider's default set of cipher suites is enabled. The full
        // list is logged at debug level.
        final String[] ciphers = serverSocket.getEnabledCipherSuites();
        logger.debug("Enabling cipher suites: " + Arrays.toString(ciphers));
        serverSocket.setEnabledCipherSuites(ciphers);
        // Client certificates are not required, so only the server side presents one during the
        // handshake.
        serverSocket.setNeedClientAuth(false);

        setServerSocket(serverSocket);
    }

    protected abstract Thread createConnectionThread(SSLSocket socket) throws IOException;

    @Override
    public void run()
    {
        while (!isInterrupted())
        {
            try
            {
                // The cast holds because an SSLServerSocket returns SSLSockets; accept() does not
                // perform the TLS handshake, which happens on first use of the socket in the
                // connection thread, so handshake failures do not reach this loop.
                SSLSocket socket = (SSLSocket) getServerSocket().accept();

                if (socket != null)
                {
                    getLogger().info("New connection to " + getObjectName() + " port from " + socket.getInetAddress().getHostAddress() + ":" + socket.getPort());
                    Thread connectionController = createConnectionThread(socket);
                    connectionController.start();
                }

            } catch (AsynchronousCloseException ex)
            {
                // A closed socket during stop or restart is the expected result of shutdown() and
                // ends the loop; otherwise it is logged and retried after the pause.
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
                reportError(ex);
            }
        }

        // shutdown() runs here too, so the socket is closed whichever way the loop ended.
        shutdown();

    }

}
