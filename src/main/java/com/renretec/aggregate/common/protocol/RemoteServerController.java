/*
 * Owns one socket and a daemon reader thread. Each operation goes through send, which registers a
 * SynchronousQueue under the operation's new ID, writes the command under sendLock, and blocks
 * until readCommands hands over the reply with that ID or the timeout passes. The reader decodes
 * events in arrival order with a shared format cache and delivers each to the existing proxy for
 * its context, either inline or on a single-thread executor. connect must run before login or
 * getContextManager, because both rely on the manager it creates.
 */
package com.renretec.aggregate.common.protocol;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.encoding.ClassicEncodingSettings;
import com.renretec.aggregate.common.datatable.encoding.FormatCache;
import com.renretec.aggregate.common.util.BlockingChannel;
import com.renretec.aggregate.common.util.RemoteConnector;
import com.renretec.aggregate.common.util.UserSettings;

/**
 * Client end of a connection to a server (see AggreGateCommandUtils for the commands): connects
 * over TLS, starts the session, logs in by calling the root context's "login" function, and then
 * serves the server's context tree as proxy contexts. Each operation waits for its reply; events
 * the server sends are handed, in order, to the listeners of the proxy of their context.
 * <p>
 * The server's certificate is a self-made one (the keystore of its home directory), so the client
 * accepts the certificate the server shows.
 */
public class RemoteServerController implements RemoteConnector
{
  /**
   * Milliseconds a sender waits for its reply, and that the reader waits to hand a reply over.
   */
  private static final long REPLY_TIMEOUT = 60000;
  private static final int CONNECT_TIMEOUT = 10000;
  /**
   * Events the server sends without a listener request, so ProxyContext never asks for them.
   */
  private static final String[] STANDARD_EVENTS = { "info", "updated", "destroyed" };
  private static final String F_LOGIN = "login";
  
  private final RemoteServer server;
  private final boolean async;
  /**
   * Source of operation IDs "c1", "c2" and so on, unique for this controller.
   */
  private final AtomicLong ids = new AtomicLong();
  /**
   * Waiting queues keyed by operation ID; an entry exists only while its send is waiting.
   */
  private final Map<String, SynchronousQueue<IncomingAggreGateCommand>> pending = new ConcurrentHashMap<String, SynchronousQueue<IncomingAggreGateCommand>>();
  /**
   * Writes from several threads are serialised on this lock so their bytes do not interleave on
   * the channel.
   */
  private final Object sendLock = new Object();
  
  private SSLSocket socket;
  private BlockingChannel channel;
  private Thread readerThread;
  private ExecutorService eventExecutor;
  private RemoteContextManager contextManager;
  private final UserSettings settings = new UserSettings();
  /**
   * Volatile because callers, the reader thread and disconnect all read and write it.
   */
  private volatile boolean connected;
  
  /**
   * @param async
   *          whether events are handed to listeners in a thread of their own (else in the reading
   *          thread)
   */
  public RemoteServerController(RemoteServer server, boolean async)
  {
    this.server = server;
    this.async = async;
  }
  
  public RemoteServer getServer()
  {
    return server;
  }
  
  static boolean isStandardEvent(String name)
  {
    for (String e : STANDARD_EVENTS)
    {
      if (e.equals(name))
      {
        return true;
      }
    }
    return false;
  }
  
  public void connect() throws ContextException
  {
    try
    {
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(null, new TrustManager[] { new AcceptingTrustManager() }, new SecureRandom());
      socket = (SSLSocket) context.getSocketFactory().createSocket();
      // The 10-second limit applies to opening the connection only.
      socket.connect(new InetSocketAddress(server.getAddress(), server.getPort()), CONNECT_TIMEOUT);
      socket.startHandshake();
      socket.setKeepAlive(true);
      channel = new BlockingChannel(socket);
      // Set before the reader starts, because the reader loop exits at once while this is false
      // and send refuses to run.
      connected = true;
      
      // A single thread delivers events one at a time in the order they were submitted.
      eventExecutor = async ? Executors.newSingleThreadExecutor() : null;
      readerThread = new Thread(new Runnable()
      {
        @Override
        public void run()
        {
          readCommands();
        }
      }, "RemoteServerController/" + server);
      readerThread.setDaemon(true);
      readerThread.start();
      
      // Sent through send only after the reader is running, so connect blocks until the reply
      // arrives; a ContextException from this step is passed on unchanged by the catch below.
      send(AggreGateCommandUtils.startMessage());
      
      // Created last, once the session has started.
      contextManager = new RemoteContextManager(this);
    }
    catch (ContextException ex)
    {
      throw ex;
    }
    catch (Exception ex)
    {
      // Other failures close what was opened and wrap the cause, with the server included in the
      // message.
      disconnect();
      throw new ContextException(Cres.get().getString("clientConnectionFailed") + server + ": " + ex.getMessage(), ex);
    }
  }
  
  public void login() throws ContextException
  {
    // Login is a function call on the root proxy, so the first login also creates the root proxy
    // and reads its definitions.
    contextManager.getRoot().callFunction(F_LOGIN, server.getUsername(), server.getPassword());
  }
  
  public void disconnect()
  {
    // Cleared before closing, so the reader, which then fails on the closed socket, does not log a
    // lost connection.
    connected = false;
    try
    {
      if (socket != null)
      {
        socket.close();
      }
    }
    catch (IOException ex)
    {
      Log.CLIENTS.debug("Error closing connection to " + server, ex);
    }
    if (eventExecutor != null)
    {
      // shutdownNow discards events that were queued but not yet delivered.
      eventExecutor.shutdownNow();
    }
  }
  
  public boolean isConnected()
  {
    return connected;
  }
  
  @Override
  public RemoteContextManager getContextManager()
  {
    return contextManager;
  }
  
  @Override
  public UserSettings getSettings()
  {
    return settings;
  }
  
  private String nextId()
  {
    return "c" + ids.incrementAndGet();
  }
  
  /**
   * Formats the server sent with their IDs, for the tables that later carry the ID alone.
   */
  private final FormatCache formatCache = new FormatCache();
  
  private static ClassicEncodingSettings encoding()
  {
    return new ClassicEncodingSettings(false);
  }
  
  private ClassicEncodingSettings decoding()
  {
    ClassicEncodingSettings settings = new ClassicEncodingSettings(false);
    settings.setFormatCache(formatCache);
    return settings;
  }
  
  private OutgoingAggreGateCommand operation(String code, String context)
  {
    // Operation layout: type, ID, code, context, followed by the parameters each caller appends.
    return new OutgoingAggreGateCommand().addParam(AggreGateCommandUtils.COMMAND_OPERATION).addParam(nextId()).addParam(code).addParam(context);
  }
  
  public DataTable getVariable(String context, String variable) throws ContextException
  {
    IncomingAggreGateCommand reply = send(operation(AggreGateCommandUtils.OPERATION_GET_VARIABLE, context).addParam(variable));
    // The result table sits at reply position 3, after type, ID and code; a null parameter gives a
    // null table.
    return decode(reply.getParameter(3));
  }
  
  public void setVariable(String context, String variable, DataTable value) throws ContextException
  {
    // Only the reply code is checked; the rest of the reply is ignored.
    send(operation(AggreGateCommandUtils.OPERATION_SET_VARIABLE, context).addParam(variable).addParam(value != null ? value.encode(encoding()) : null));
  }
  
  public DataTable callFunction(String context, String function, DataTable input) throws ContextException
  {
    IncomingAggreGateCommand reply = send(operation(AggreGateCommandUtils.OPERATION_CALL_FUNCTION, context).addParam(function).addParam(input != null ? input.encode(encoding()) : null));
    return decode(reply.getParameter(3));
  }
  
  /**
   * Description, type and icon of the context.
   */
  public String[] getContextInfo(String context) throws ContextException
  {
    IncomingAggreGateCommand reply = send(operation(AggreGateCommandUtils.OPERATION_GET_CONTEXT_INFO, context));
    // The reply carries description, type and icon at positions 3 to 5.
    return new String[] { reply.getParameter(3), reply.getParameter(4), reply.getParameter(5) };
  }
  
  public void addEventListener(String context, String event) throws ContextException
  {
    send(operation(AggreGateCommandUtils.OPERATION_ADD_EVENT_LISTENER, context).addParam(event).addParam(null).addParam(null));
  }
  
  private DataTable decode(String encoded) throws ContextException
  {
    try
    {
      return encoded != null ? new DataTable(encoded, decoding()) : null;
    }
    catch (Exception ex)
    {
      // Decoding failures of any kind become a ContextException.
      throw new ContextException(ex.getMessage(), ex);
    }
  }
  
  /**
   * Sends the command and returns its reply; a denial or error reply throws with its message.
   */
  private IncomingAggreGateCommand send(OutgoingAggreGateCommand cmd) throws ContextException
  {
    if (!connected)
    {
      throw new ContextException(Cres.get().getString("clientNotConnected") + server);
    }
    IncomingAggreGateCommand sent;
    try
    {
      // The ID is taken by parsing back the framed content, so it is exactly what the server sees;
      // an operation numbered 7, for example, carries "c7" at position 1.
      sent = new IncomingAggreGateCommand(cmd);
    }
    catch (Exception ex)
    {
      throw new ContextException(ex.getMessage(), ex);
    }
    String id = sent.getId();
    SynchronousQueue<IncomingAggreGateCommand> queue = new SynchronousQueue<IncomingAggreGateCommand>();
    // Registered before writing, so even an immediate reply finds its queue.
    pending.put(id, queue);
    try
    {
      synchronized (sendLock)
      {
        cmd.send(channel);
      }
      // A null result means no reply arrived within REPLY_TIMEOUT.
      IncomingAggreGateCommand reply = queue.poll(REPLY_TIMEOUT, TimeUnit.MILLISECONDS);
      if (reply == null)
      {
        throw new ContextException(Cres.get().getString("clientTimeout") + server);
      }
      if (!AggreGateCommandUtils.REPLY_CODE_OK.equals(reply.getReplyCode()))
      {
        // For a reply that is not OK, position 3 carries the message used for the exception.
        throw new ContextException(reply.getParameter(3));
      }
      return reply;
    }
    catch (IOException ex)
    {
      throw new ContextException(ex.getMessage(), ex);
    }
    catch (InterruptedException ex)
    {
      Thread.currentThread().interrupt();
      throw new ContextException(ex.getMessage(), ex);
    }
    finally
    {
      // Removed on every path, so a reply that arrives after the timeout finds no queue and the
      // reader drops it.
      pending.remove(id);
    }
  }
  
  private void readCommands()
  {
    AggreGateCommandReader reader = new AggreGateCommandReader(channel);
    try
    {
      while (connected)
      {
        final IncomingAggreGateCommand cmd = reader.readCommand();
        if (cmd == null)
        {
          // Null from the reader ends the loop, and the finally block marks the connection closed.
          break;
        }
        // Commands that are neither replies nor events are ignored.
        if (cmd.isReply())
        {
          SynchronousQueue<IncomingAggreGateCommand> queue = pending.get(cmd.getId());
          if (queue != null)
          {
            // offer waits up to REPLY_TIMEOUT for the blocked sender to take the reply; a reply
            // whose ID has no registered queue is dropped.
            queue.offer(cmd, REPLY_TIMEOUT, TimeUnit.MILLISECONDS);
          }
        }
        else if (AggreGateCommandUtils.COMMAND_EVENT.equals(cmd.getCommandType()))
        {
          // Decoded here, in arrival order: a format the server sends once under an ID is learned
          // before a later event that names only the ID.
          final Event event = readEvent(cmd);
          if (event == null)
          {
            continue;
          }
          if (eventExecutor != null)
          {
            eventExecutor.submit(new Runnable()
            {
              @Override
              public void run()
              {
                dispatchEvent(event);
              }
            });
          }
          else
          {
            dispatchEvent(event);
          }
        }
      }
    }
    catch (Exception ex)
    {
      // Logged only when the loss was not caused by disconnect.
      if (connected)
      {
        Log.CLIENTS.warn("Connection to " + server + " lost", ex);
      }
    }
    finally
    {
      // Any exit marks the connection closed, so later sends fail at once instead of waiting for a
      // reply.
      connected = false;
    }
  }
  
  /**
   * Event parameters: type, context, name, level, data, ID, creation time, listener code. Null for
   * an event that cannot be read.
   */
  private Event readEvent(IncomingAggreGateCommand cmd)
  {
    try
    {
      // The data is read even for a context not held here: a format it carries is named by ID
      // alone in later tables.
      DataTable data = decode(cmd.getParameter(4));
      String context = cmd.getParameter(1);
      // A missing level defaults to 0; an unparsable number throws, and the event is dropped with
      // a warning.
      int level = cmd.getParameter(3) != null ? Integer.parseInt(cmd.getParameter(3)) : 0;
      Long id = cmd.getParameter(5) != null ? Long.valueOf(cmd.getParameter(5)) : null;
      Event event = new Event(context, cmd.getParameter(2), level, data, id);
      if (cmd.getParameter(6) != null)
      {
        // The creation time arrives as epoch milliseconds, matching what constructEvent writes.
        event.setCreationtime(new Date(Long.parseLong(cmd.getParameter(6))));
      }
      return event;
    }
    catch (Exception ex)
    {
      Log.CLIENTS.warn("Error processing event from " + server, ex);
      return null;
    }
  }
  
  private void dispatchEvent(Event event)
  {
    try
    {
      // Only proxies already created receive events; events for other contexts are dropped after
      // decoding, and all events are dropped while the manager is still null.
      ProxyContext proxy = contextManager != null ? contextManager.getExisting(event.getContext()) : null;
      if (proxy == null)
      {
        return;
      }
      proxy.dispatch(event);
      // Listeners receive the destroyed event first; the proxy is forgotten afterwards, so a later
      // get builds a new one from the server.
      if ("destroyed".equals(event.getName()))
      {
        contextManager.forget(event.getContext());
      }
    }
    catch (Exception ex)
    {
      Log.CLIENTS.warn("Error processing event from " + server, ex);
    }
  }
  
  private static class AcceptingTrustManager implements X509TrustManager
  {
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType)
    {
    }
    
    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
    {
    }
    
    @Override
    public X509Certificate[] getAcceptedIssuers()
    {
      return new X509Certificate[0];
    }
  }
}
