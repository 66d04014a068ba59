/*
 * Defines an event trigger whose settings are bean fields described by a static table format, and
 * keeps per-context runtime state for counting and activation. processEvent decides whether an
 * incoming matching or correlated event fires, using separate per-context timestamp lists for
 * activation and deactivation. activateFor and deactivateFor then move a context in or out of the
 * active map and keep the context's registered active alerts in step. All state-changing methods
 * are synchronized on the trigger, and the maps are weak, so contexts that are no longer
 * referenced drop out without any explicit cleanup.
 */
package com.renretec.linkserver.plugin.context.alerts;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.field.LongFieldFormat;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Alert trigger fired by an event of the contexts matching the mask, optionally filtered by an
 * expression over the event data. With a count above one, that many matching events must come
 * within the period. With a correlated event set, the alert stays active for the context that
 * raised it until the correlated event (filtered by the correlator expression, counted the same
 * way) comes from that context.
 */
public class EventTrigger extends AlertTrigger
{
  public static final String FIELD_MASK = "mask";
  public static final String FIELD_EVENT = "event";
  public static final String FIELD_EXPRESSION = "expression";
  public static final String FIELD_COUNT = "count";
  public static final String FIELD_PERIOD = "period";
  public static final String FIELD_LEVEL = "level";
  public static final String FIELD_CORRELATED = "correlated";
  public static final String FIELD_CORRELATOR = "correlator";
  public static final String FIELD_MESSAGE = "message";
  
  public static final TableFormat FORMAT = new TableFormat();
  
  static
  {
    FORMAT.addField("<" + FIELD_MASK + "><S><D=" + Cres.get().getString("conContextMask") + "><E=contextmask><I=fi_context>");
    FORMAT.addField("<" + FIELD_EVENT + "><S><F=E><D=" + Cres.get().getString("event") + "><I=fi_event>");
    FORMAT.addField("<" + FIELD_EXPRESSION + "><S><D=" + Cres.get().getString("expression") + "><E=expression><I=fi_expression>");
    // The count is limited to 1 through Integer.MAX_VALUE by the format validator, with a default
    // of 1; the setter below does no checking of its own.
    FORMAT.addField("<" + FIELD_COUNT + "><I><A=1><D=" + Lsres.get().getString("alEventCount") + "><V=<L=1 " + Integer.MAX_VALUE + ">>");
    FORMAT.addField("<" + FIELD_PERIOD + "><L><A=0><D=" + Lsres.get().getString("alEventPeriod") + "><E=period><O=" + LongFieldFormat.encodePeriodEditorOptions(0, 4) + ">");
    // Level -1 is offered as an extra selection ahead of the standard event levels, and it is the
    // default.
    FieldFormat ff = FieldFormat.create("<" + FIELD_LEVEL + "><I><A=-1><D=" + Cres.get().getString("level") + ">");
    ff.addSelectionValue(-1, Lsres.get().getString("alEventLevel"));
    for (Map.Entry<Object, String> level : EventLevel.getSelectionValues().entrySet())
    {
      ff.addSelectionValue(level.getKey(), level.getValue());
    }
    FORMAT.addField(ff);
    FORMAT.addField("<" + FIELD_CORRELATED + "><S><F=E><D=" + Lsres.get().getString("alCorrelatedEvent") + ">");
    FORMAT.addField("<" + FIELD_CORRELATOR + "><S><D=" + Lsres.get().getString("alCorrelator") + "><E=expression>");
    FORMAT.addField("<" + FIELD_MESSAGE + "><S><F=N><D=" + Cres.get().getString("message") + "><E=expression>");
    
    // Both event pickers recompute their choices from the current mask value, so changing the mask
    // changes which events can be selected.
    FORMAT.addBinding(FIELD_EVENT + "#choices", "{utilities:eventsByMask('{" + FIELD_MASK + "}')}");
    FORMAT.addBinding(FIELD_CORRELATED + "#choices", "{utilities:eventsByMask('{" + FIELD_MASK + "}')}");
  }
  
  private String mask;
  private String event;
  private String expression;
  private int count;
  /**
   * Milliseconds, because processEvent compares it to differences of System.currentTimeMillis(); 0
   * means matching events never expire.
   */
  private long period;
  private int level;
  private String correlated;
  private String correlator;
  private String message;
  
  /**
   * Timestamps of counted events per context. Activations count matching events, and deactivations
   * count correlated events.
   */
  private final Map<ServerContext, List<Long>> activations = new WeakHashMap<ServerContext, List<Long>>();
  private final Map<ServerContext, List<Long>> deactivations = new WeakHashMap<ServerContext, List<Long>>();
  /**
   * A key's presence means the context is active; its value is the alert event that activated it
   * and may be null, because activateFor accepts a null alert.
   */
  private final Map<ServerContext, Event> active = new WeakHashMap<ServerContext, Event>();
  
  private AlertEventListener directListener;
  private AlertEventListener correlatedListener;
  
  public EventTrigger()
  {
    super(FORMAT);
  }
  
  public EventTrigger(DataRecord data)
  {
    super(FORMAT, data);
  }
  
  public EventTrigger(String mask, String event)
  {
    this();
    this.mask = mask;
    this.event = event;
  }
  
  /**
   * Counts a matching event (activating) or correlated event (deactivating) of the context and
   * tells whether the count within the period is reached. An activation-supporting trigger that is
   * already active for the context is not activated again; one that is not active has nothing to
   * deactivate.
   */
  public synchronized boolean processEvent(boolean activating, ServerContext con, Event ev)
  {
    // Stops a second activation of an already active context and a deactivation of one that is not
    // active. For example, activating=true with con already in active returns false.
    if (isActivationSupported() && activating == active.containsKey(con))
    {
      return false;
    }
    
    // A count of 0 or 1 fires on every event and stores no timestamps.
    if (count <= 1)
    {
      return true;
    }
    
    Map<ServerContext, List<Long>> times = activating ? activations : deactivations;
    
    List<Long> list = times.get(con);
    if (list == null)
    {
      list = new LinkedList<Long>();
      times.put(con, list);
    }
    
    // The new timestamp is added before pruning, so the current event always counts toward the
    // total.
    long now = System.currentTimeMillis();
    list.add(now);
    
    if (period > 0)
    {
      // Entries strictly older than the period are dropped. Example: count 3, period 60000, events
      // at 0, 30000 and 70000. At 70000 the entry at 0 is removed (70000 > 60000), the size is 2,
      // and the method returns false.
      for (Iterator<Long> it = list.iterator(); it.hasNext();)
      {
        if (now - it.next() > period)
        {
          it.remove();
        }
      }
    }
    
    if (list.size() >= count)
    {
      // Clearing after a firing means the next firing needs a full new set of count events.
      list.clear();
      return true;
    }
    
    return false;
  }
  
  /**
   * Activation (a lasting active state) is supported only when a correlated event can end it.
   */
  public boolean isActivationSupported()
  {
    return correlated != null && correlated.length() > 0;
  }
  
  public synchronized void activateFor(AlertContext alertContext, ServerContext con, Event alert)
  {
    // Replacing an earlier alert for the same context unregisters the old one first, so at most
    // one alert per context stays registered by this trigger.
    Event old = active.put(con, alert);
    
    if (old != null)
    {
      AlertContext.unregisterActiveAlert(con, old);
    }
    
    if (alert != null)
    {
      AlertContext.registerActiveAlert(con, alert);
    }
    
    // Correlated events counted before this activation are discarded, so deactivation counting
    // starts fresh.
    deactivations.remove(con);
  }
  
  public synchronized void deactivateFor(AlertContext alertContext, ServerContext con) throws ContextException
  {
    Event old = active.remove(con);
    
    if (old != null)
    {
      AlertContext.unregisterActiveAlert(con, old);
    }
    
    // Likewise, pending activation counts are discarded once the context is deactivated.
    activations.remove(con);
  }
  
  /**
   * Unregisters all active alerts of this trigger, e.g. when it is removed.
   */
  public synchronized void clear()
  {
    for (Map.Entry<ServerContext, Event> entry : active.entrySet())
    {
      if (entry.getValue() != null)
      {
        AlertContext.unregisterActiveAlert(entry.getKey(), entry.getValue());
      }
    }
    active.clear();
    activations.clear();
    deactivations.clear();
  }
  
  /**
   * Only contexts the caller can still resolve by path through the context manager count, so a
   * caller without access to any active context sees the trigger as inactive.
   */
  public synchronized boolean isActive(CallerController caller)
  {
    for (ServerContext con : active.keySet())
    {
      if (Server.getContextManager().get(con.getPath(), caller) != null)
      {
        return true;
      }
    }
    return false;
  }
  
  public synchronized boolean isActiveFor(ServerContext con)
  {
    return active.containsKey(con);
  }
  
  /**
   * The contexts this trigger is active for, with the time of the alert that activated it.
   */
  public synchronized Map<ServerContext, Date> getActiveContexts(CallerController caller)
  {
    // The result is also weak-keyed. A context activated without an alert event maps to a null
    // date.
    Map<ServerContext, Date> res = new WeakHashMap<ServerContext, Date>();
    for (Map.Entry<ServerContext, Event> entry : active.entrySet())
    {
      if (Server.getContextManager().get(entry.getKey().getPath(), caller) != null)
      {
        res.put(entry.getKey(), entry.getValue() != null ? entry.getValue().getCreationtime() : null);
      }
    }
    return res;
  }
  
  /**
   * The listener accessors are package-private, so only code in this package attaches or reads the
   * listeners this trigger is subscribed with.
   */
  AlertEventListener getDirectListener()
  {
    return directListener;
  }
  
  void setDirectListener(AlertEventListener directListener)
  {
    this.directListener = directListener;
  }
  
  AlertEventListener getCorrelatedListener()
  {
    return correlatedListener;
  }
  
  void setCorrelatedListener(AlertEventListener correlatedListener)
  {
    this.correlatedListener = correlatedListener;
  }
  
  @Override
  public String getMask()
  {
    return mask;
  }
  
  public void setMask(String mask)
  {
    this.mask = mask;
  }
  
  public String getEvent()
  {
    return event;
  }
  
  public void setEvent(String event)
  {
    this.event = event;
  }
  
  public String getExpression()
  {
    return expression;
  }
  
  public void setExpression(String expression)
  {
    this.expression = expression;
  }
  
  public int getCount()
  {
    return count;
  }
  
  public void setCount(int count)
  {
    this.count = count;
  }
  
  public long getPeriod()
  {
    return period;
  }
  
  public void setPeriod(long period)
  {
    this.period = period;
  }
  
  @Override
  public int getLevel()
  {
    return level;
  }
  
  public void setLevel(int level)
  {
    this.level = level;
  }
  
  public String getCorrelated()
  {
    return correlated;
  }
  
  public void setCorrelated(String correlated)
  {
    this.correlated = correlated;
  }
  
  public String getCorrelator()
  {
    return correlator;
  }
  
  public void setCorrelator(String correlator)
  {
    this.correlator = correlator;
  }
  
  @Override
  public String getMessage()
  {
    return message;
  }
  
  public void setMessage(String message)
  {
    this.message = message;
  }
}
