/*
 * Tracks, for one context of a variable trigger, the activation state with its hysteresis, the
 * registered active and flapping alerts, and a bounded history of evaluated values. All methods
 * synchronize on the instance. The context passed to each update is remembered so that clear can
 * later unregister the alerts it registered.
 */
package com.renretec.linkserver.plugin.context.alerts;

import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.util.Util;

import java.util.Date;
import java.util.LinkedList;

/**
 * State of a variable trigger for one context.
 * <p>
 * The activation flag and the hysteresis time together give four states: inactive (flag off, no
 * time), activation hysteresis (flag on, time of its start), active (flag on, no time) and
 * deactivation hysteresis (flag off, time of its start). The context counts as active in the last
 * two. An active alert and a flapping alert are registered in the context's active alerts.
 * <p>
 * It also keeps the latest evaluation results: the previous state for state-change monitoring and
 * the samples for flapping detection.
 */
public class VariableTriggerStatus
{
  /**
   * This cap equals the largest flapping sample count allowed by Flapping's format.
   */
  private static final int MAX_VALUES = 1000;
  
  private boolean activeOrActivationHysteresis;
  private Date time;
  private Event alert;
  private ServerContext context;
  
  private boolean flapping;
  private Event flappingAlert;
  
  private final LinkedList<Object> values = new LinkedList<Object>();
  
  public synchronized boolean isActiveOrActivationHysteresis()
  {
    return activeOrActivationHysteresis;
  }
  
  /**
   * Start of the pending activation or deactivation hysteresis, or null when the state is settled.
   */
  public synchronized Date getTime()
  {
    return time;
  }
  
  /**
   * True while active, including a deactivation hysteresis still running.
   */
  public synchronized boolean isActive()
  {
    // With the flag on and no time, the context is active; with the flag off and a time, it is in
    // deactivation hysteresis. Both return true. The other two combinations return false.
    return activeOrActivationHysteresis ? time == null : time != null;
  }
  
  public synchronized boolean isFlapping()
  {
    return flapping;
  }
  
  public synchronized Event getAlert()
  {
    return alert;
  }
  
  /**
   * Records a new state. Reaching the active state with an alert registers that alert in the
   * context; reaching the inactive state unregisters it.
   */
  public synchronized void updateActivationDetails(AlertContext alertContext, ServerContext context, boolean active, Date time, Event alert)
  {
    this.context = context;
    this.activeOrActivationHysteresis = active;
    this.time = time;
    
    // Only a settled active state that comes with an alert replaces the registered alert. A
    // settled active state with a null alert keeps the old one, and a hysteresis start (non-null
    // time) leaves registration unchanged.
    if (active && time == null && alert != null)
    {
      unregister(context, this.alert);
      this.alert = alert;
      register(context, alert);
    }
    else if (!active && time == null)
    {
      unregister(context, this.alert);
      this.alert = null;
    }
  }
  
  /**
   * Interrupts a pending hysteresis: an activation hysteresis falls back to inactive, a
   * deactivation hysteresis back to active.
   */
  public synchronized void resetHysteresisTime()
  {
    if (time == null)
    {
      return;
    }
    
    // Example: activation hysteresis (true, t) becomes inactive (false, null), and deactivation
    // hysteresis (false, t) becomes active (true, null). The registered alert is not touched.
    activeOrActivationHysteresis = !activeOrActivationHysteresis;
    time = null;
  }
  
  public synchronized void updateFlappingDetails(AlertContext alertContext, ServerContext context, boolean flapping, Event alert)
  {
    this.context = context;
    this.flapping = flapping;
    
    // The previous flapping alert is always unregistered first, so at most one flapping alert is
    // registered per status.
    unregister(context, flappingAlert);
    flappingAlert = flapping ? alert : null;
    
    if (flappingAlert != null)
    {
      register(context, flappingAlert);
    }
  }
  
  /**
   * Unregisters every alert of this status from its context, e.g. when the trigger is removed.
   */
  public synchronized void clear()
  {
    unregister(context, alert);
    unregister(context, flappingAlert);
    alert = null;
    flappingAlert = null;
    flapping = false;
    activeOrActivationHysteresis = false;
    time = null;
  }
  
  public synchronized void addValue(Object value)
  {
    values.addLast(value);
    
    if (values.size() > MAX_VALUES)
    {
      values.removeFirst();
    }
  }
  
  public synchronized boolean hasValues()
  {
    return !values.isEmpty();
  }
  
  public synchronized Object getLastValue()
  {
    return values.isEmpty() ? null : values.getLast();
  }
  
  /**
   * Number of samples the last flapping check was made on.
   */
  public synchronized int getFlappingSampleCount()
  {
    return values.size();
  }
  
  /**
   * Computes the share of state changes among the last samples. When the context starts flapping,
   * returns that share so the caller raises the flapping alert; when it stops, clears the flapping
   * state. Returns null otherwise.
   */
  public synchronized Float detectFlapping(AlertContext alertContext, ServerContext context, Flapping settings)
  {
    if (settings == null || !settings.isEnabled())
    {
      // Disabling or removing the settings ends an ongoing flapping state immediately.
      if (flapping)
      {
        updateFlappingDetails(alertContext, context, false, null);
      }
      return null;
    }
    
    int samples = Math.max(settings.getSamples(), 3);
    
    // Values beyond the window are discarded for good, not just skipped, so the history shrinks to
    // the current sample count.
    while (values.size() > samples)
    {
      values.removeFirst();
    }
    
    // A change needs at least two values; this also avoids dividing by zero below.
    if (values.size() < 2)
    {
      return null;
    }
    
    int changes = 0;
    Object previous = null;
    boolean first = true;
    for (Object value : values)
    {
      if (!first && !Util.equals(previous, value))
      {
        changes++;
      }
      previous = value;
      first = false;
    }
    
    // Changes are counted over transitions, not values. Example: A, B, A, A, B gives 3 changes in
    // 4 transitions, or 75 percent.
    float percentage = changes * 100f / (values.size() - 1);
    
    // Flapping can start only once the window is full. Only the flag is set here; the flapping
    // alert is registered when updateFlappingDetails receives it.
    if (!flapping && values.size() >= samples && percentage >= settings.getActivationThreshold())
    {
      flapping = true;
      return percentage;
    }
    
    // Stopping unregisters the flapping alert at once and returns null, so the caller raises
    // nothing.
    if (flapping && percentage <= settings.getDeactivationThreshold())
    {
      updateFlappingDetails(alertContext, context, false, null);
    }
    
    return null;
  }
  
  /**
   * Null checks let callers pass an alert or context that was never set.
   */
  private static void register(ServerContext context, Event alert)
  {
    if (context != null && alert != null)
    {
      AlertContext.registerActiveAlert(context, alert);
    }
  }
  
  private static void unregister(ServerContext context, Event alert)
  {
    if (context != null && alert != null)
    {
      AlertContext.unregisterActiveAlert(context, alert);
    }
  }
}
