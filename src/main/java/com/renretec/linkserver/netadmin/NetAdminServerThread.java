/*
 * Runs a listener thread that accepts connections on the loopback port and gives each one its own
 * ConsoleThread, so sessions run side by side. A session reads UTF-8 lines, passes each trimmed
 * nonempty line to ConsoleCommandProcessor, and writes the reply with CRLF line ends followed by a
 * new prompt. Stopping works by closing sockets: the listener leaves accept through a
 * SocketException, and each session's shutdown closes its socket to end a blocked read.
 */
package com.renretec.linkserver.netadmin;

import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.util.AggreGateThread;
import com.renretec.aggregate.common.util.ThreadManager;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.communication.AbstractSocketServerThread;
import com.renretec.linkserver.util.ConsoleCommandProcessor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;

/**
 * The network administration console: a telnet-like text console listening on a port of the
 * loopback address, so only a user of the server's own machine reaches it. Each line typed is a
 * command for the ConsoleCommandProcessor and its reply is written back; "exit" closes the
 * session.
 */
public class NetAdminServerThread extends AbstractSocketServerThread<AggreGateThread> {

  private static final String COMMAND_EXIT = "exit";
  private static final String PROMPT = "> ";
  private static final String LINE_END = "\r\n";

  /**
   * Opens the console's port at once, so a port already in use stops the server's startup with
   * an error.
   */
  public NetAdminServerThread(int port) throws AggreGateException {
    super(port, Log.NETADMIN, "network administration console");

    // setReuseAddress only takes effect if it is set before bind, which is why the socket is
    // created unbound and bound afterwards.
    try {
      ServerSocket serverSocket = new ServerSocket();
      // Lets a restarted server take the port again while it is still in TIME_WAIT.
      serverSocket.setReuseAddress(true);
      setServerSocket(serverSocket);

      InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
      Log.NETADMIN.info("Starting to listen network administration console on " + address);
      serverSocket.bind(address);
    } catch (IOException ex) {
      // The port is formatted into the localized text with Integer.toString, and the I/O error's
      // message is appended directly after it.
      throw new AggreGateException(MessageFormat.format(Lsres.get().getString("naErrOpeningPort"), Integer.toString(port)) + ex.getMessage(), ex);
    }
  }

  @Override
  public void run() {
    while (!isInterrupted()) {
      try {
        Socket socket = getServerSocket().accept();
        Log.NETADMIN.info("New network administration console connection from " + socket.getInetAddress().getHostAddress() + ":" + socket.getPort());
        new ConsoleThread(getThreadManager(), socket).start();
      } catch (SocketException ex) {
        // Closing the listening socket is the way out of accept() while the server stops.
        if (isInterrupted() || Server.isStopping() || Server.isRestarting() || getServerSocket().isClosed()) {
          Log.NETADMIN.info("Stopping network administration console: " + ex);
          break;
        }
        // Any other SocketException is reported and the loop goes on accepting.
        reportError(ex);
      } catch (Exception ex) {
        // Other failures are reported without ending the loop.
        reportError(ex);
      }
    }

    shutdown();
  }

  /**
   * Serves one console session.
   */
  private static class ConsoleThread extends AggreGateThread {
    private final Socket socket;

    ConsoleThread(ThreadManager threadManager, Socket socket) {
      super(threadManager);

      // Prefixes the thread's own name so console session threads can be recognized.
      setName("NetAdminConsole/" + getOriginalName());

      this.socket = socket;
    }

    @Override
    public void run() {
      try {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);

        // The first prompt follows the welcome text, so the user can type at once.
        write(out, MessageFormat.format(Lsres.get().getString("naWelcome"), Cres.get().getString("productServer")) + LINE_END + PROMPT);

        String line;

        while (!isInterrupted() && (line = in.readLine()) != null) {
          String command = line.trim();

          // Compared case-insensitively after trimming, so " EXIT " also ends the session.
          if (COMMAND_EXIT.equalsIgnoreCase(command)) {
            break;
          }

          if (command.length() > 0) {
            // References to files are not available to a console user.
            String reply = ConsoleCommandProcessor.process(command, null, false);

            if (reply.length() > 0) {
              // For example, reply "a\nb" is sent as a, CRLF, b, CRLF, then the prompt. An empty
              // reply or an empty line only brings a new prompt.
              write(out, reply.replace("\n", LINE_END) + LINE_END);
            }
          }

          write(out, PROMPT);
        }
      } catch (Exception ex) {
        // Errors that occur after an interrupt are not logged.
        if (!isInterrupted()) {
          Log.NETADMIN.info("Network administration console session ended: " + ex.getMessage(), ex);
        }
      } finally {
        Log.NETADMIN.info("Closing network administration console session from " + socket.getInetAddress().getHostAddress());
        // Runs on every way out, including "exit" and end of input, so the socket is always closed
        // here.
        shutdown();
      }
    }

    private void write(Writer out, String text) throws IOException {
      out.write(text);
      // Flushed after each write so the prompt reaches the client without waiting for more output.
      out.flush();
    }

    /**
     * Also closes the socket, since a thread waiting for input does not end on an interrupt.
     */
    @Override
    public void shutdown() {
      super.shutdown();

      try {
        socket.close();
      } catch (IOException ex) {
        // A failed close is only logged at debug level and does not stop the shutdown.
        Log.NETADMIN.debug("Error closing network administration console socket", ex);
      }
    }
  }
}
