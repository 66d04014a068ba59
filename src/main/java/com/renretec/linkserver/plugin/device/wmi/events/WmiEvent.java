/*
 * Turns an object delivered for an event query into an event; from reads it tolerantly, and fireIn
 * emits it as one record of the fixed FORMAT in a context. The static block fills FORMAT before
 * DEFINITION is built from it, because static initializers run in text order. The record's time is
 * the moment from ran, not a time carried by the event itself.
 */
package com.renretec.linkserver.plugin.device.wmi.events;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.plugin.device.wmi.Lres;
import com.renretec.linkserver.plugin.device.wmi.basics.WmiException;
import com.renretec.linkserver.plugin.device.wmi.classes.SWbemObject;

import java.util.Date;

import org.apache.log4j.Logger;

/**
 * One event delivered for an event query (an instance of an event class such as
 * __InstanceCreationEvent), fired in the device context as a "wmiEvent" carrying the name of the
 * query, the event class and the event's text.
 */
public class WmiEvent
{
  public static final String EF_REQUEST = "request";
  public static final String EF_EVENT_CLASS = "eventClass";
  public static final String EF_TEXT = "text";
  public static final String EF_TIME = "time";
  
  public static final TableFormat FORMAT = new TableFormat(1, 1);
  
  static
  {
    // The order of these fields must match the order of the values passed to DataTable in fireIn.
    FORMAT.addField(FieldFormat.create(EF_REQUEST, FieldFormat.STRING_FIELD, Lres.get().getString("eventRequest")));
    FORMAT.addField(FieldFormat.create(EF_EVENT_CLASS, FieldFormat.STRING_FIELD, Lres.get().getString("eventClass")).setNullable(true));
    FORMAT.addField(FieldFormat.create(EF_TEXT, FieldFormat.STRING_FIELD, Lres.get().getString("eventText")).setNullable(true));
    FORMAT.addField(FieldFormat.create(EF_TIME, FieldFormat.DATE_FIELD, Lres.get().getString("eventTime")));
  }
  
  public static final EventDefinition DEFINITION = new EventDefinition("wmiEvent", FORMAT, Lres.get().getString("wmiEvent"));
  
  private final String eventClass;
  private final String text;
  private final Date time;
  
  public WmiEvent(String anEventClass, String aText, Date aTime)
  {
    eventClass = anEventClass;
    text = aText;
    time = aTime;
  }
  
  /**
   * The event read from the object that the event source delivered. A part that cannot be read is
   * left empty rather than losing the event.
   */
  public static WmiEvent from(SWbemObject anEvent)
  {
    // Both stay null when their read fails; the event class and text fields are nullable, so such
    // an event still fits the format.
    String eventClass = null;
    String text = null;
    try
    {
      eventClass = anEvent.getClassName();
    }
    catch (WmiException ex)
    {
      Logger.getLogger("ag.device.wmi").debug("Unable to read event class", ex);
    }
    try
    {
      text = anEvent.getObjectText();
    }
    catch (WmiException ex)
    {
      Logger.getLogger("ag.device.wmi").debug("Unable to read event text", ex);
    }
    return new WmiEvent(eventClass, text, new Date());
  }
  
  public void fireIn(Context aContext, String requestName)
  {
    // The values go in field order: query name, event class, text, time. The query name comes from
    // the caller because the event does not know which query produced it.
    aContext.fireEvent(DEFINITION.getName(), new DataTable(FORMAT, requestName, eventClass, text, time));
  }
  
  public String getEventClass()
  {
    return eventClass;
  }
  
  public String getText()
  {
    return text;
  }
  
  public Date getTime()
  {
    return time;
  }
}
