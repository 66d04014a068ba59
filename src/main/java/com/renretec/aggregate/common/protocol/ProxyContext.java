package com.renretec.aggregate.common.protocol;

import java.util.HashSet;
import java.util.Set;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.AbstractContext;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.EventData;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.FunctionImplementation;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.context.VariableGetter;
import com.renretec.aggregate.common.context.VariableSetter;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.event.ContextEventListener;

/**
 * A server context as the client sees it. On setup it asks the server for the context's info (which
 * also makes the server send its "info", "updated" and "destroyed" events) and for its variable,
 * function and event definitions; variables then read and write through the server, functions run
 * there, and the server's events reach the listeners added here. Definitions added on the client
 * (a function with a local implementation, say) stay local.
 */
public class ProxyContext extends AbstractContext<ProxyContext>
{
  private static final String V_VARIABLES = "variables";
  private static final String V_FUNCTIONS = "functions";
  private static final String V_EVENTS = "events";
  
  private final String remotePath;
  private final RemoteServerController controller;
  private final Set<String> remoteListenedEvents = new HashSet<String>();
  
  public ProxyContext(String remotePath, RemoteServerController controller)
  {
    super(remotePath.lastIndexOf('.') >= 0 ? remotePath.substring(remotePath.lastIndexOf('.') + 1) : remotePath);
    this.remotePath = remotePath;
    this.controller = controller;
  }
  
  @Override
  public String getPath()
  {
    return remotePath;
  }
  
  @Override
  public String getRemotePath()
  {
    return remotePath;
  }
  
  @Override
  public void setupMyself() throws ContextException
  {
    String[] info = controller.getContextInfo(remotePath);
    setDescription(info[0]);
    setType(info[1]);
    setIconId(info[2]);
    
    DataTable events = controller.getVariable(remotePath, V_EVENTS);
    for (DataRecord rec : events)
    {
      addEventDefinition(evtDefFromDataRecord(rec));
    }
    
    VariableGetter getter = new VariableGetter()
    {
      @Override
      public DataTable get(Context con, VariableDefinition def, CallerController caller, RequestController request) throws ContextException
      {
        return controller.getVariable(remotePath, def.getName());
      }
    };
    VariableSetter setter = new VariableSetter()
    {
      @Override
      public boolean set(Context con, VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException
      {
        controller.setVariable(remotePath, def.getName(), value);
        return true;
      }
    };
    DataTable variables = controller.getVariable(remotePath, V_VARIABLES);
    for (DataRecord rec : variables)
    {
      VariableDefinition vd = varDefFromDataRecord(rec);
      vd.setGetter(getter);
      vd.setSetter(setter);
      addVariableDefinition(vd);
    }
    
    FunctionImplementation implementation = new FunctionImplementation()
    {
      @Override
      public DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
      {
        return controller.callFunction(remotePath, def.getName(), parameters);
      }
    };
    DataTable functions = controller.getVariable(remotePath, V_FUNCTIONS);
    for (DataRecord rec : functions)
    {
      FunctionDefinition fd = funcDefFromDataRecord(rec);
      fd.setImplementation(implementation);
      addFunctionDefinition(fd);
    }
  }
  
  @Override
  public void setupChildren() throws ContextException
  {
  }
  
  @Override
  public ProxyContext get(String path, CallerController caller)
  {
    return ((RemoteContextManager) getContextManager()).get(path);
  }
  
  /**
   * Also asks the server to send the event, for events it does not send already.
   */
  @Override
  public boolean addEventListener(String name, ContextEventListener listener, boolean weak)
  {
    boolean added = super.addEventListener(name, listener, weak);
    if (added)
    {
      synchronized (remoteListenedEvents)
      {
        if (!RemoteServerController.isStandardEvent(name) && remoteListenedEvents.add(name))
        {
          try
          {
            controller.addEventListener(remotePath, name);
          }
          catch (ContextException ex)
          {
            Log.CLIENTS.warn("Cannot listen to event '" + name + "' of " + remotePath, ex);
          }
        }
      }
    }
    return added;
  }
  
  /**
   * Hands an event the server sent to the listeners of the event.
   */
  void dispatch(Event event)
  {
    EventData data = getEventData(event.getName());
    if (data == null)
    {
      return;
    }
    for (ContextEventListener listener : data.getListeners())
    {
      try
      {
        if (listener.shouldHandle(event))
        {
          listener.handle(event);
        }
      }
      catch (Exception ex)
      {
        Log.CLIENTS.warn("Error handling event '" + event.getName() + "' of " + remotePath, ex);
      }
    }
  }
  
  public EventDefinition getRemoteEventDefinition(String name)
  {
    return getEventDefinition(name);
  }
}
