/*
 * Server-side controller for one connected desktop client, built on DefaultClientController. The
 * constructor creates the client's caller controller with fresh ServerCallerData and stores a
 * ServerActionManager in that data. Shutdown destroys those actions before the base shutdown runs.
 * The caller data's known table format ids are shared state: encoding settings pair them with the
 * shared format cache, and updateCallerData marks every entry true. Error reports append the
 * client's action history, and feedback messages are sent back to the client as "feedback" events.
 */
package com.renretec.linkserver.client;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.action.ActionManager;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.CallerData;
import com.renretec.aggregate.common.context.CheckedCallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.data.ActionHistoryItem;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.encoding.ClassicEncodingSettings;
import com.renretec.aggregate.common.datatable.encoding.FormatCache;
import com.renretec.aggregate.common.event.ContextEventListener;
import com.renretec.aggregate.common.event.EventHandlingException;
import com.renretec.aggregate.common.protocol.DefaultClientController;
import com.renretec.aggregate.common.protocol.OutgoingAggreGateCommand;
import com.renretec.aggregate.common.util.BlockingChannel;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.action.ServerActionDirectory;
import com.renretec.linkserver.action.ServerActionManager;
import com.renretec.linkserver.context.ServerCallerData;
import com.renretec.linkserver.event.EventHelper;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public class ClientController extends DefaultClientController<ServerCallerData>
{
  /**
   * Format cache supplied by the creator; it is attached only when the base class asks for cached
   * encoding settings.
   */
  private final FormatCache formatCache;
  
  public ClientController(String type, String clientAddress, BlockingChannel dataChannel, ContextManager contextManager, ExecutorService commandExecutionService, FormatCache formatCache, int maxEventQueueLength)
  {
    super(dataChannel, contextManager, commandExecutionService, maxEventQueueLength);
    
    this.formatCache = formatCache;
    
    // The caller controller is built before the action manager because the action directory takes
    // it as an argument.
    CallerController<ServerCallerData> callerController = new ClientCallerController<ServerCallerData> (type, clientAddress, new ServerCallerData());
    
    setCallerController(callerController);
    
    ActionManager actionManager = new ServerActionManager(new ServerActionDirectory(callerController, contextManager));

    // The action manager is kept in the caller data, which is where shutdown later finds it.
    callerController.getCallerData().setActionManager(actionManager);
  }
  
  @Override
  protected ClassicEncodingSettings createClassicEncodingSettings(boolean useFormatCache)
  {
    ClassicEncodingSettings settings = super.createClassicEncodingSettings(useFormatCache);
    
    // Without caller data there are no known format ids to pair with the cache, so the base
    // settings are returned unchanged.
    if (useFormatCache && getCallerController().getCallerData() != null)
    {
      settings.setFormatCache(formatCache);
      settings.setKnownTableFormatIds(getCallerController().getCallerData().getKnownTableFormatIds());
    }
    
    return settings;
  }
  
  @Override
  public void shutdown()
  {
    // This relies on the caller data and action manager set in the constructor still being
    // reachable through getCallerController.
    getCallerController().getCallerData().getActionManager().destroyAll();
    
    super.shutdown();
  }
  
  public boolean controllerShouldHandle(Event ev, ContextEventListener listener) throws EventHandlingException
  {
    // The decision is delegated to EventHelper with the server-wide context manager, this client's
    // caller controller and the listener's code.
    return EventHelper.shouldHandleEvent(ev, Server.getContextManager(), getCallerController(), listener.getListenerCode());
  }
  
  protected void addCustomListeners(Context con)
  {
    // Registers the default listener for three visibility events on the given context's path.
    addNormalListener(con.getPath(), "visibleInfoChanged", getDefaultEventListener());
    addNormalListener(con.getPath(), "visibleChildAdded", getDefaultEventListener());
    addNormalListener(con.getPath(), "visibleChildRemoved", getDefaultEventListener());
  }
  
  protected void updateCallerData()
  {
    // A missing caller controller or missing caller data makes this a no-op.
    ServerCallerData cd = getCallerController() != null ? getCallerController().getCallerData() : null;
    
    if (cd == null)
    {
      return;
    }
    
    // The loop holds the map's monitor, which excludes only code that synchronizes on the same
    // map. Values change in place through setValue and no keys are added or removed, so {5=false,
    // 7=true} becomes {5=true, 7=true}.
    synchronized (cd.getKnownTableFormatIds())
    {
      for (Map.Entry<Integer, Boolean> entry : cd.getKnownTableFormatIds().entrySet())
      {
        entry.setValue(true);
      }
    }
  }
  
  @Override
  protected String getErrorDetails(Exception error)
  {
    StringBuffer buf = new StringBuffer(super.getErrorDetails(error));

    buf.append("\n");
    buf.append(Cres.get().getString("actions") + ": \n");
    
    if (getCallerController() != null && getCallerController().getCallerData() != null)
    {
      // The size is read once and entries are fetched by index from newest to oldest; with three
      // items, indices 2, 1, 0 are printed in that order.
      int size = getCallerController().getCallerData().getActionHistory().size();
      
      for (int i = size - 1; i >= 0; i--)
      {
      
        ActionHistoryItem ahi = getCallerController().getCallerData().getActionHistory().get(i);
        
        // Input, when present, is appended in parentheses as its data string; otherwise nothing is
        // added.
        String input = ahi.getInput() != null ? " (" + ahi.getInput().dataAsString() + ")" : "";
        
        buf.append(ahi.getTime() + " > " + ahi.getMask() + ":" + ahi.getAction() + input + "\n");
      }
    }
    
    return buf.toString();
  }
  
  /**
   * A non-static inner class, so sendFeedback can check and use the enclosing controller's
   * connection through ClientController.this.
   */
  public class ClientCallerController<T extends CallerData> extends CheckedCallerController
  {
    public ClientCallerController(String type, String clientAddress, T callerData)
    {
      super(callerData);
      
      setType(type);
      
      setAddress(clientAddress);
    }
    
    @Override
    public boolean isHeadless()
    {
      return false;
    }
    
    @Override
    public String toString()
    {
      // Shows the username once one is set, and a not-logged-in marker otherwise.
      if (getUsername() != null)
      {
        return "Client: '" + getUsername() + "'";        
      }
      else
      {
        return "Client: user not logged in";        
      }
    }
    
    @Override
    public void sendFeedback(int level, String message)
    {
      try
      {
        EventDefinition ed = Server.getContextManager().getRoot().getEventDefinition("feedback");
        
        // The table takes its format from the root context's "feedback" event definition and holds
        // one record with the message.
        DataTable feedback = new DataTable(ed.getFormat());
        
        feedback.addRecord().addString(message);
        
        // No command is sent from an interrupted thread or to a disconnected client; in those
        // cases the message is dropped silently.
        if (!Thread.currentThread().isInterrupted() && ClientController.this.isConnected())
        {
          OutgoingAggreGateCommand cmd = new OutgoingAggreGateCommand();
          
          cmd.constructEvent("", "feedback", level, feedback.encode(), null, new Date(), null);
          
          ClientController.this.sendCommand(cmd);
        }
      } catch (Exception ex)
      {
        // Any failure is logged as a warning and is not rethrown to the caller.
        Log.CLIENTS.warn("Error sending feedback message: " + message, ex);
      }
    }
  }
}
