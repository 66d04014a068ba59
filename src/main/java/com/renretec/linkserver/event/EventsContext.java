/*
 * Exposes the stored event history as three context functions, each reading its single parameters
 * record and passing the storage work to the EventDao taken from the server's DAO factory. The
 * formats for inputs, outputs and acknowledgement records are built once in the static block, and
 * setupMyself registers them with the function definitions. callFget maps each loaded Event into
 * one output record. callFmassDelete expands the context mask and deletes per event definition.
 * callFacknowledge loads one stored event, appends a record to its acknowledgements table and
 * writes the event back, and every DaoException is rethrown as a ContextException with the same
 * message.
 */
package com.renretec.linkserver.event;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.EntityList;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.context.BaseServerContext;
import com.renretec.linkserver.dao.DaoException;
import com.renretec.linkserver.dao.EventDao;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Root child "events": the stored event history. It lists events by context mask, event name and
 * date range ("get"), deletes them ("massDelete") and adds acknowledgements to a stored event
 * ("acknowledge").
 */
public class EventsContext extends BaseServerContext
{
  /**
   * Names under which setupMyself registers the three function definitions.
   */
  public static final String F_GET = "get";
  public static final String F_MASS_DELETE = "massDelete";
  public static final String F_ACKNOWLEDGE = "acknowledge";
  
  /**
   * Input field names (FIF_) and output field names (FOF_) are separate constants even where the
   * text is the same, as with "id" and "context".
   */
  private static final String FIF_CONTEXT = "context";
  private static final String FIF_EVENT = "event";
  private static final String FIF_FROM_DATE = "fromDate";
  private static final String FIF_TO_DATE = "toDate";
  private static final String FIF_MAX_RESULTS = "maxResults";
  private static final String FIF_ID = "id";
  private static final String FIF_ACKNOWLEDGEMENT = "ack";
  private static final String FIF_AUTHOR = "author";
  
  private static final String FOF_ID = "id";
  private static final String FOF_CONTEXT = "context";
  private static final String FOF_EVENT = "event";
  private static final String FOF_CREATIONTIME = "creationtime";
  private static final String FOF_LEVEL = "level";
  private static final String FOF_DATA = "data";
  private static final String FOF_ACKNOWLEDGEMENTS = "acknowledgements";
  
  /**
   * Field names of one acknowledgement record, used both in ACKNOWLEDGEMENTS_FORMAT and when
   * callFacknowledge fills a new record.
   */
  private static final String ACK_AUTHOR = "author";
  private static final String ACK_TIME = "time";
  private static final String ACK_TEXT = "text";
  
  /**
   * Event name matching every event of a context.
   */
  private static final String ANY_EVENT = "*";
  
  /**
   * Becomes the A value of the maxResults input field of "get".
   */
  private static final int DEFAULT_MAX_RESULTS = 1000;
  
  /**
   * Format of the acknowledgements table of an event: one record per acknowledgement.
   */
  private static final TableFormat ACKNOWLEDGEMENTS_FORMAT = new TableFormat();
  
  /**
   * The input formats are created with (1, 1), and each handler reads only the first record
   * through parameters.rec(). The output format of "get" takes no such arguments and holds one
   * record per event.
   */
  private static final TableFormat FIFT_GET = new TableFormat(1, 1);
  private static final TableFormat FOFT_GET = new TableFormat();
  private static final TableFormat FIFT_MASS_DELETE = new TableFormat(1, 1);
  private static final TableFormat FIFT_ACKNOWLEDGE = new TableFormat(1, 1);
  
  static
  {
    // The formats are filled here because every field needs description text looked up through
    // Cres and Lsres. The fields above are declared first, so they are already non-null when this
    // block runs.
    ACKNOWLEDGEMENTS_FORMAT.addField("<" + ACK_AUTHOR + "><S><F=N><D=" + Cres.get().getString("user") + ">");
    ACKNOWLEDGEMENTS_FORMAT.addField("<" + ACK_TIME + "><D><D=" + Cres.get().getString("time") + ">");
    ACKNOWLEDGEMENTS_FORMAT.addField("<" + ACK_TEXT + "><S><F=N><D=" + Cres.get().getString("text") + ">");
    
    FIFT_GET.addField("<" + FIF_CONTEXT + "><S><A=*><D=" + Cres.get().getString("conContextMask") + ">");
    // The A value here is ANY_EVENT, the same "*" that callFget puts in place of a null event
    // name.
    FIFT_GET.addField("<" + FIF_EVENT + "><S><A=" + ANY_EVENT + "><D=" + Cres.get().getString("efEventName") + ">");
    FIFT_GET.addField("<" + FIF_FROM_DATE + "><D><F=N><D=" + Lsres.get().getString("evcFromDate") + ">");
    FIFT_GET.addField("<" + FIF_TO_DATE + "><D><F=N><D=" + Lsres.get().getString("evcToDate") + ">");
    FIFT_GET.addField("<" + FIF_MAX_RESULTS + "><I><F=N><A=" + DEFAULT_MAX_RESULTS + "><D=" + Lsres.get().getString("evcMaxResults") + ">");
    
    FOFT_GET.addField("<" + FOF_ID + "><L><F=N><D=" + Cres.get().getString("id") + ">");
    FOFT_GET.addField("<" + FOF_CONTEXT + "><S><D=" + Cres.get().getString("context") + ">");
    FOFT_GET.addField("<" + FOF_EVENT + "><S><D=" + Cres.get().getString("event") + ">");
    FOFT_GET.addField("<" + FOF_CREATIONTIME + "><D><F=N><D=" + Cres.get().getString("time") + ">");
    // The level field is built as a FieldFormat first, so its selection values from EventLevel can
    // be set before it is added.
    FieldFormat ff = FieldFormat.create("<" + FOF_LEVEL + "><I><D=" + Cres.get().getString("level") + ">");
    ff.setSelectionValues(EventLevel.getSelectionValues());
    FOFT_GET.addField(ff);
    FOFT_GET.addField("<" + FOF_DATA + "><T><F=N><D=" + Cres.get().getString("data") + ">");
    // Holds each event's acknowledgements table as getAcknowledgementsTable returns it, which is
    // null for an event that has never been acknowledged.
    FOFT_GET.addField("<" + FOF_ACKNOWLEDGEMENTS + "><T><F=N><D=" + Lsres.get().getString("evcAcknowledgements") + ">");
    
    // Unlike in "get", the context mask here has no A value, and there is no maxResults field.
    FIFT_MASS_DELETE.addField("<" + FIF_CONTEXT + "><S><D=" + Cres.get().getString("conContextMask") + ">");
    FIFT_MASS_DELETE.addField("<" + FIF_EVENT + "><S><A=" + ANY_EVENT + "><D=" + Cres.get().getString("efEventName") + ">");
    FIFT_MASS_DELETE.addField("<" + FIF_FROM_DATE + "><D><F=N><D=" + Lsres.get().getString("evcFromDate") + ">");
    FIFT_MASS_DELETE.addField("<" + FIF_TO_DATE + "><D><F=N><D=" + Lsres.get().getString("evcToDate") + ">");
    
    // Identifies one stored event by context path, event name and id; the author comes in as a
    // parameter and is not taken from the caller.
    FIFT_ACKNOWLEDGE.addField("<" + FIF_CONTEXT + "><S><D=" + Cres.get().getString("context") + ">");
    FIFT_ACKNOWLEDGE.addField("<" + FIF_EVENT + "><S><D=" + Cres.get().getString("event") + ">");
    FIFT_ACKNOWLEDGE.addField("<" + FIF_ID + "><L><D=" + Cres.get().getString("id") + ">");
    FIFT_ACKNOWLEDGE.addField("<" + FIF_ACKNOWLEDGEMENT + "><S><F=N><D=" + Cres.get().getString("text") + ">");
    FIFT_ACKNOWLEDGE.addField("<" + FIF_AUTHOR + "><S><F=N><D=" + Cres.get().getString("user") + ">");
  }
  
  public EventsContext()
  {
    super("events");
  }
  
  @Override
  public void setupMyself() throws ContextException
  {
    // The base setup runs first, and the description and function definitions are added on top of
    // it.
    super.setupMyself();
    
    setDescription(Cres.get().getString("events"));
    
    // No permissions are set on "get", while "massDelete" requires admin permissions and
    // "acknowledge" requires operator permissions.
    addFunctionDefinition(new FunctionDefinition(F_GET, FIFT_GET, FOFT_GET, Lsres.get().getString("conViewEventHistory")));
    
    FunctionDefinition fd = new FunctionDefinition(F_MASS_DELETE, FIFT_MASS_DELETE, TableFormat.EMPTY_FORMAT, Lsres.get().getString("conDeleteEventHistory"));
    fd.setPermissions(ServerPermissionChecker.getAdminPermissions());
    addFunctionDefinition(fd);
    
    fd = new FunctionDefinition(F_ACKNOWLEDGE, FIFT_ACKNOWLEDGE, TableFormat.EMPTY_FORMAT, Lsres.get().getString("evcAcknowledgeEvent"));
    fd.setPermissions(ServerPermissionChecker.getOperatorPermissions());
    addFunctionDefinition(fd);
  }
  
  /**
   * Events of every context matching the mask and of the named event ("*" for all), newest first.
   * The date bounds are inclusive; the limit applies per storage table.
   */
  public DataTable callFget(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    DataRecord par = parameters.rec();
    
    String event = par.getString(FIF_EVENT);
    // A null event name becomes ANY_EVENT, so a missing name lists every event of the matching
    // contexts.
    EntityList eventList = new EntityList(par.getString(FIF_CONTEXT), event != null ? event : ANY_EVENT);
    
    List<Event> events;
    try
    {
      // fromDate, toDate and maxResults go to the DAO as read, null included. Sorting is requested
      // on EventDao.EVENT_FIELD_CREATIONTIME with the flag false.
      events = getEventDao().getEvents(caller, eventList, null, par.getDate(FIF_FROM_DATE), par.getDate(FIF_TO_DATE), par.getInt(FIF_MAX_RESULTS), EventDao.EVENT_FIELD_CREATIONTIME, false);
    }
    catch (DaoException ex)
    {
      // The DAO error's message is kept and the DaoException is attached as the cause. The other
      // two functions follow the same pattern.
      throw new ContextException(ex.getMessage(), ex);
    }
    
    // Built from the definition's output format, which setupMyself set to FOFT_GET.
    DataTable result = new DataTable(def.getOutputFormat());
    
    for (Event ev : events)
    {
      DataRecord rec = result.addRecord();
      rec.setValue(FOF_ID, ev.getId());
      rec.setValue(FOF_CONTEXT, ev.getContext());
      rec.setValue(FOF_EVENT, ev.getName());
      rec.setValue(FOF_CREATIONTIME, ev.getCreationtime());
      rec.setValue(FOF_LEVEL, ev.getLevel());
      rec.setValue(FOF_DATA, ev.getData());
      // Set as getAcknowledgementsTable returns it, so the value is null for an event with no
      // acknowledgements.
      rec.setValue(FOF_ACKNOWLEDGEMENTS, ev.getAcknowledgementsTable());
    }
    
    return result;
  }
  
  /**
   * Deletes the stored events of the named event ("*" or empty for all) of every context matching
   * the mask, created strictly between the bounds (each bound may be empty).
   */
  public DataTable callFmassDelete(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    DataRecord par = parameters.rec();
    
    String event = par.getString(FIF_EVENT);
    // A missing value also counts as all events. A name such as "alarm" is looked up as that
    // single definition in each context.
    boolean allEvents = event == null || event.length() == 0 || ANY_EVENT.equals(event);
    Date fromDate = par.getDate(FIF_FROM_DATE);
    Date toDate = par.getDate(FIF_TO_DATE);
    
    // The mask is expanded against this server's context manager on behalf of caller.
    for (Context con : ContextUtils.expandMaskToContexts(par.getString(FIF_CONTEXT), getContextManager(), caller))
    {
      // A named event that a context lacks yields a list holding null. The check below skips it,
      // so that context is left alone and the call does not fail.
      List<EventDefinition> definitions = allEvents ? con.getEventDefinitions(caller) : Collections.singletonList(con.getEventDefinition(event, caller));
      
      for (EventDefinition ed : definitions)
      {
        if (ed == null)
        {
          continue;
        }
        
        try
        {
          // Deletion goes by context path and definition name, with the same date bounds for every
          // pair. A DaoException ends the whole call, and this method does not undo deletions
          // already done for earlier pairs.
          getEventDao().deleteEvents(con.getPath(), ed.getName(), fromDate, toDate);
        }
        catch (DaoException ex)
        {
          throw new ContextException(ex.getMessage(), ex);
        }
      }
    }
    
    // An empty table in the definition's output format, which is TableFormat.EMPTY_FORMAT for this
    // function.
    return new DataTable(def.getOutputFormat());
  }
  
  /**
   * Appends an acknowledgement (author, current time, text) to a stored event and saves the event.
   */
  public DataTable callFacknowledge(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    DataRecord par = parameters.rec();
    
    String contextPath = par.getString(FIF_CONTEXT);
    String eventName = par.getString(FIF_EVENT);
    Long id = par.getLong(FIF_ID);
    
    // Each lookup has its own error, checked in order: missing context, then missing event
    // definition, then missing stored event.
    Context con = getContextManager().get(contextPath, caller);
    if (con == null)
    {
      throw new ContextException(MessageFormat.format(Lsres.get().getString("evcErrContextNotFound"), contextPath));
    }
    
    EventDefinition ed = con.getEventDefinition(eventName, caller);
    if (ed == null)
    {
      throw new ContextException(MessageFormat.format(Lsres.get().getString("evcErrEventNotFound"), eventName, contextPath));
    }
    
    try
    {
      // The not-found ContextException thrown inside this try passes straight out, because only
      // DaoException is caught below.
      Event ev = getEventDao().getEvent(con, ed, id);
      
      if (ev == null)
      {
        throw new ContextException(MessageFormat.format(Lsres.get().getString("evcErrStoredEventNotFound"), id, eventName, contextPath));
      }
      
      DataTable acknowledgements = ev.getAcknowledgementsTable();
      // An event that has never been acknowledged has no table yet. One is created in
      // ACKNOWLEDGEMENTS_FORMAT and attached to the event before the record is added.
      if (acknowledgements == null)
      {
        acknowledgements = new DataTable(ACKNOWLEDGEMENTS_FORMAT);
        ev.setAcknowledgementsTable(acknowledgements);
      }
      
      DataRecord ack = acknowledgements.addRecord();
      ack.setValue(ACK_AUTHOR, par.getString(FIF_AUTHOR));
      // The time is the server's current time at the call, not a parameter.
      ack.setValue(ACK_TIME, new Date());
      ack.setValue(ACK_TEXT, par.getString(FIF_ACKNOWLEDGEMENT));
      
      // The changed event is written back together with its definition. Without this call the new
      // acknowledgement would stay only in the loaded Event object.
      getEventDao().updateEvent(ev, ed);
    }
    catch (DaoException ex)
    {
      throw new ContextException(ex.getMessage(), ex);
    }
    
    return new DataTable(def.getOutputFormat());
  }
  
  /**
   * Fetches the DAO from the server's factory on every call instead of holding it in a field.
   */
  private static EventDao getEventDao()
  {
    return Server.getDaoFactory().getEventDao();
  }
}
