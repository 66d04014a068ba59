/*
 * Turns each request a server action makes of its client into a GenericActionCommand whose
 * parameters are a single-record DataTable in one of the formats built in the static block, then
 * passes it to the session's exchange and reads the answer's parameters. Every public path first
 * checks session.isInteractive and, without a client, returns a local answer instead of
 * exchanging. The formats are static and shared by all processors; the session is the only
 * per-instance state. Source contexts take one of two routes: the drop field of the action's input
 * if present, otherwise a selectContexts exchange. Both routes end in resolve, which looks the
 * paths up through the session's directory and filters them by the accepted types.
 */
package com.renretec.linkserver.action;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.GenericActionResponse;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.action.command.EditData;
import com.renretec.aggregate.common.action.command.ShowEventLog;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.EntityList;
import com.renretec.aggregate.common.context.EntityReference;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableReplication;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.util.WindowLocation;

/**
 * The channel between a running server action and the client that started it. Each method sends
 * one command to the client and waits for its answer (one step of the action, see
 * ServerActionManager), even when the answer carries nothing.
 * <p>
 * When the action runs without a client (ServerActionHelper.executeNonInteractively) the processor
 * answers by itself: data editors count as cancelled (null), confirmations as given, sources come
 * only from the action's input, errors are collected as the run's errors and everything else is
 * only logged.
 */
public class ServerActionCommandProcessor
{
  /**
   * Type strings of the commands built here; editData and showEventLog take their types from the
   * EditData and ShowEventLog objects instead.
   */
  private static final String TYPE_SHOW_MESSAGE = "showMessage";
  private static final String TYPE_SHOW_ERROR = "showError";
  private static final String TYPE_CONFIRM = "confirm";
  private static final String TYPE_SELECT_CONTEXTS = "selectContexts";
  private static final String TYPE_BROWSE = "browse";
  private static final String TYPE_SHOW_DIFF = "showDiff";
  private static final String TYPE_SHOW_GUIDE = "showGuide";
  private static final String TYPE_ACTIVATE_DASHBOARD = "activateDashboard";
  
  private static final String CF_MESSAGE = "message";
  private static final String CF_LEVEL = "level";
  private static final String CF_EXCEPTION = "exception";
  
  /**
   * Read from the answer to confirm, never sent; only this field set to true counts as a yes.
   */
  private static final String CF_CONFIRMED = "confirmed";
  
  private static final String CF_DEFINING_CONTEXT = "definingContext";
  private static final String CF_TYPES = "types";
  private static final String CF_TYPE = "type";
  private static final String CF_MULTIPLE = "multiple";
  /**
   * Read from the answer to selectContexts: one record per picked context, holding its path.
   */
  private static final String CF_CONTEXT = "context";
  
  private static final String CF_URI = "uri";
  
  private static final String CF_FIRST_TITLE = "firstTitle";
  private static final String CF_FIRST = "first";
  private static final String CF_SECOND_TITLE = "secondTitle";
  private static final String CF_SECOND = "second";
  
  private static final String CF_INVOKER_CONTEXT = "invokerContext";
  private static final String CF_MACRO = "macro";
  
  private static final String CF_NAME = "name";
  
  private static final String CF_HELP_ID = "helpId";
  private static final String CF_HELP = "help";
  
  private static final String CF_EVENT_LIST = "eventList";
  private static final String CF_SHOW_REALTIME = "showRealtime";
  private static final String CF_SHOW_HISTORY = "showHistory";
  private static final String CF_SHOW_CONTEXT_FIELD = "showContextField";
  private static final String CF_SHOW_EVENT_FIELD = "showEventField";
  private static final String CF_SHOW_LEVEL_FIELD = "showLevelField";
  private static final String CF_SHOW_DATA_FIELD = "showDataField";
  private static final String CF_SHOW_ACK_FIELD = "showAckField";
  private static final String CF_SHOW_ENRICHMENTS_FIELD = "showEnrichmentsField";
  private static final String CF_CUSTOM_LISTENER_CODE = "customListenerCode";
  
  /**
   * Field of the drag-and-drop input (see ActionUtils.createDndActionParameters) holding the path
   * of the dropped context.
   */
  private static final String FIELD_DND_SOURCE_CONTEXT = "sourceContext";
  
  /**
   * The static block fills these formats, and the values passed to new DataTable(format, ...) in
   * the methods below follow the order of addField there. For example, showMessage passes message
   * then level.
   */
  private static final TableFormat CFT_SHOW_MESSAGE = new TableFormat(1, 1);
  private static final TableFormat CFT_SHOW_ERROR = new TableFormat(1, 1);
  private static final TableFormat CFT_CONFIRM = new TableFormat(1, 1, "<" + CF_MESSAGE + "><S>");
  /**
   * One record per accepted type, sent as the table-valued types field of selectContexts.
   */
  private static final TableFormat TYPES_FORMAT = new TableFormat(FieldFormat.create("<" + CF_TYPE + "><S>"));
  private static final TableFormat CFT_SELECT_CONTEXTS = new TableFormat(1, 1);
  private static final TableFormat CFT_BROWSE = new TableFormat(1, 1, "<" + CF_URI + "><S>");
  private static final TableFormat CFT_SHOW_DIFF = new TableFormat(1, 1);
  private static final TableFormat CFT_SHOW_GUIDE = new TableFormat(1, 1);
  private static final TableFormat CFT_ACTIVATE_DASHBOARD = new TableFormat(1, 1, "<" + CF_NAME + "><S>");
  
  /**
   * The editData command with the help shown in the editor.
   */
  private static final TableFormat CFT_EDIT_DATA = EditData.CFT_EDIT_DATA.clone();
  
  /**
   * The showEventLog command with the columns shown and the listener code of the event log.
   */
  private static final TableFormat CFT_SHOW_EVENT_LOG = ShowEventLog.CFT_SHOW_EVENT_LOG.clone();
  
  /**
   * The fields flagged <F=N> include those the methods below may fill with null, such as the
   * exception details of showError when ex is null.
   */
  static
  {
    CFT_SHOW_MESSAGE.addField("<" + CF_MESSAGE + "><S>");
    CFT_SHOW_MESSAGE.addField("<" + CF_LEVEL + "><I>");
    
    // Order: message, level, exception. showError sends the stack trace text as the exception.
    CFT_SHOW_ERROR.addField("<" + CF_MESSAGE + "><S><F=N>");
    CFT_SHOW_ERROR.addField("<" + CF_LEVEL + "><I>");
    CFT_SHOW_ERROR.addField("<" + CF_EXCEPTION + "><S><F=N>");
    
    // Order matches fetchSourceContexts: defining path, types table, multiple flag.
    CFT_SELECT_CONTEXTS.addField("<" + CF_DEFINING_CONTEXT + "><S><F=N>");
    CFT_SELECT_CONTEXTS.addField("<" + CF_TYPES + "><T><F=N>");
    CFT_SELECT_CONTEXTS.addField("<" + CF_MULTIPLE + "><B>");
    
    CFT_SHOW_DIFF.addField("<" + CF_FIRST_TITLE + "><S><F=N>");
    CFT_SHOW_DIFF.addField("<" + CF_FIRST + "><S><F=N>");
    CFT_SHOW_DIFF.addField("<" + CF_SECOND_TITLE + "><S><F=N>");
    CFT_SHOW_DIFF.addField("<" + CF_SECOND + "><S><F=N>");
    
    CFT_SHOW_GUIDE.addField("<" + CF_INVOKER_CONTEXT + "><S><F=N>");
    CFT_SHOW_GUIDE.addField("<" + CF_MACRO + "><S><F=N>");
    
    // Appended after the fields cloned from EditData's own format, so extend can copy the
    // command's fields first and editData then fills these two.
    CFT_EDIT_DATA.addField("<" + CF_HELP_ID + "><S><F=N>");
    CFT_EDIT_DATA.addField("<" + CF_HELP + "><S><F=N>");
    
    // Appended after ShowEventLog's own fields; showEventLog fills them, with the event list, on
    // the record returned by extend.
    CFT_SHOW_EVENT_LOG.addField("<" + CF_SHOW_CONTEXT_FIELD + "><B>");
    CFT_SHOW_EVENT_LOG.addField("<" + CF_SHOW_EVENT_FIELD + "><B>");
    CFT_SHOW_EVENT_LOG.addField("<" + CF_SHOW_LEVEL_FIELD + "><B>");
    CFT_SHOW_EVENT_LOG.addField("<" + CF_SHOW_DATA_FIELD + "><B>");
    CFT_SHOW_EVENT_LOG.addField("<" + CF_SHOW_ACK_FIELD + "><B>");
    CFT_SHOW_EVENT_LOG.addField("<" + CF_SHOW_ENRICHMENTS_FIELD + "><B>");
    CFT_SHOW_EVENT_LOG.addField("<" + CF_CUSTOM_LISTENER_CODE + "><I><F=N>");
  }
  
  /**
   * Source of the client exchange, the interactivity flag, the run's error list and the directory
   * used to resolve paths.
   */
  private final ServerActionManager.Session session;
  
  ServerActionCommandProcessor(ServerActionManager.Session session)
  {
    this.session = session;
  }
  
  /**
   * False when the action runs without a client.
   */
  boolean isInteractive()
  {
    return session.isInteractive();
  }
  
  // Data
  
  /**
   * Shows the table in a data editor.
   * 
   * @param useDockableFrame
   *          true to show the table in a dockable frame rather than a dialog
   * @return the table as edited by the user, null when the editor was cancelled
   */
  public DataTable editData(String title, DataTable data, boolean readOnly, boolean useDockableFrame)
  {
    // All optional arguments are null: no icon, help, default context, location or refreshing
    // expression.
    return editData(title, data, readOnly, useDockableFrame, null, null, null, null, null, null, null);
  }
  
  public DataTable editData(String title, DataTable data, String iconId, String helpId, String help)
  {
    // Always editable and shown in a dialog, with no default context, location or expression.
    return editData(title, data, false, false, iconId, helpId, help, null, null, null, null);
  }
  
  public DataTable editData(String title, DataTable data, boolean readOnly, boolean useDockableFrame, String iconId, String helpId, String help, Context defaultContext)
  {
    return editData(title, data, readOnly, useDockableFrame, iconId, helpId, help, defaultContext, null, null, null);
  }
  
  /**
   * @param defaultContext
   *          context relative references are resolved against, or null
   * @param expression
   *          expression the data is evaluated from (refreshed by the client every period
   *          milliseconds), or null
   */
  public DataTable editData(String title, DataTable data, boolean readOnly, boolean useDockableFrame, String iconId, String helpId, String help, Context defaultContext, WindowLocation location,
      String expression, Long period)
  {
    // Without a client the editor counts as cancelled, so callers must treat null as "no change".
    if (!session.isInteractive())
    {
      Log.CONTEXT_ACTIONS.debug("No client to edit data '" + title + "', treated as cancelled");
      return null;
    }
    
    // The standard EditData command is built first so its own setters fill the fields it defines;
    // only the help fields are added beyond it.
    EditData command = new EditData(title, iconId, expression, period);
    command.setData(data);
    command.setReadOnly(readOnly);
    command.setUseDockableFrame(useDockableFrame);
    // Only the path is sent; it is null when no default context is given.
    command.setDefaultContext(defaultContext != null ? defaultContext.getPath() : null);
    command.setLocation(location);
    
    DataTable parameters = extend(command, CFT_EDIT_DATA);
    parameters.rec().setValue(CF_HELP_ID, helpId);
    parameters.rec().setValue(CF_HELP, help);
    
    // Waits for the client's answer, whose parameters are the edited table, or null when the
    // editor was cancelled.
    return session.exchange(new GenericActionCommand(command.getType(), title, parameters)).getParameters();
  }
  
  // Messages
  
  public void showMessage(String message)
  {
    // The title is the localized "message" string.
    showMessage(Cres.get().getString("message"), message);
  }
  
  public void showMessage(String title, String message)
  {
    // Level 1, info.
    showMessage(title, message, 1);
  }
  
  /**
   * @param level
   *          importance of the message, as the level of an event (1 info, 2 warning, 3 error, 4
   *          fatal)
   */
  public void showMessage(String title, String message, int level)
  {
    // Without a client the message is only logged at info, whatever its level.
    if (!session.isInteractive())
    {
      Log.CONTEXT_ACTIONS.info(title + ": " + message);
      return;
    }
    
    // The answer carries nothing and is dropped, but the call still waits for it.
    session.exchange(new GenericActionCommand(TYPE_SHOW_MESSAGE, title, new DataTable(CFT_SHOW_MESSAGE, message, level)));
  }
  
  public void showError(Exception ex)
  {
    // Level 3, error. The message falls back to ex.toString() when the exception has no message; a
    // bare NullPointerException, for example, gives "java.lang.NullPointerException".
    showError(Cres.get().getString("error"), 3, ex.getMessage() != null ? ex.getMessage() : ex.toString(), ex);
  }
  
  /**
   * Shows the error message (with the exception's details, if any), or records it as an error of
   * the run when there is no client.
   */
  public void showError(String title, int level, String message, Exception ex)
  {
    // Besides logging, the error goes into the session's error list, which is what a
    // non-interactive run reports back.
    if (!session.isInteractive())
    {
      Log.CONTEXT_ACTIONS.info(title + ": " + message, ex);
      session.addError(message, ex);
      return;
    }
    
    String details = null;
    
    // The full stack trace goes in the exception field as text; details stay null when ex is null.
    if (ex != null)
    {
      StringWriter sw = new StringWriter();
      ex.printStackTrace(new PrintWriter(sw));
      details = sw.toString();
    }
    
    session.exchange(new GenericActionCommand(TYPE_SHOW_ERROR, title, new DataTable(CFT_SHOW_ERROR, message, level, details)));
  }
  
  /**
   * Asks the user to confirm; true when confirmed (always without a client).
   */
  boolean confirm(String message)
  {
    if (!session.isInteractive())
    {
      // There is no one to ask, so the action goes on as if confirmed.
      return true;
    }
    
    DataTable answer = session.exchange(new GenericActionCommand(TYPE_CONFIRM, Cres.get().getString("confirmation"), new DataTable(CFT_CONFIRM, message))).getParameters();
    
    // Anything else counts as a no: a null answer, an empty table, a missing confirmed field or a
    // null value all give false.
    return answer != null && answer.getRecordCount() > 0 && answer.getFormat().hasField(CF_CONFIRMED) && Boolean.TRUE.equals(answer.rec().getBoolean(CF_CONFIRMED));
  }
  
  // Source contexts
  
  /**
   * The context the action is to take as its source: the one dropped onto the action's context
   * (given by the input), or else one the user picks among the contexts of the types the
   * definition accepts.
   * 
   * @param definingPath
   *          path of the context the action runs on
   * @return null when there is none or the user picked none
   */
  public Context fetchDnDSourceContext(String title, ActionDefinition def, ServerActionInput input, CallerController caller, String definingPath)
  {
    // Single pick: multiple is false, and only the first resolved context is kept.
    List<ServerContext> contexts = fetchSourceContexts(title, def, input, caller, definingPath, false);
    
    return contexts.isEmpty() ? null : contexts.get(0);
  }
  
  /**
   * Like fetchDnDSourceContext, for several contexts; empty (never null) when there are none.
   */
  public List<ServerContext> fetchDnDSourceContexts(String title, ActionDefinition def, ServerActionInput input, CallerController caller, String definingPath)
  {
    return fetchSourceContexts(title, def, input, caller, definingPath, true);
  }
  
  private List<ServerContext> fetchSourceContexts(String title, ActionDefinition def, ServerActionInput input, CallerController caller, String definingPath, boolean multiple)
  {
    // Only a ServerActionDefinition carries accepted types; for any other definition the list is
    // empty.
    List<String> types = def instanceof ServerActionDefinition ? ((ServerActionDefinition) def).getAcceptedContextTypes() : new ArrayList<String>();
    
    // A dropped context in the input wins over asking the user, even when a client is present.
    DataTable data = input != null ? input.getData() : null;
    
    if (data != null && data.getFormat().hasField(FIELD_DND_SOURCE_CONTEXT))
    {
      // Every record of the input is resolved; a single-pick caller then keeps the first.
      return resolve(data, FIELD_DND_SOURCE_CONTEXT, types, caller);
    }
    
    // Without a client and with nothing dropped there is no source, so the result is an empty
    // list.
    if (!session.isInteractive())
    {
      return new ArrayList<ServerContext>();
    }
    
    // One record per accepted type; the table is empty when the list is.
    DataTable typesTable = new DataTable(TYPES_FORMAT);
    
    for (String type : types)
    {
      typesTable.addRecord().setValue(CF_TYPE, type);
    }
    
    // The values follow the field order of CFT_SELECT_CONTEXTS: defining path, types table,
    // multiple flag.
    DataTable selected = session.exchange(new GenericActionCommand(TYPE_SELECT_CONTEXTS, title, new DataTable(CFT_SELECT_CONTEXTS, definingPath, typesTable, multiple))).getParameters();
    
    // A null answer or one without context paths gives an empty list.
    if (selected == null || !selected.getFormat().hasField(CF_CONTEXT))
    {
      return new ArrayList<ServerContext>();
    }
    
    // The client's choice is filtered by type again here, like dropped contexts.
    return resolve(selected, CF_CONTEXT, types, caller);
  }
  
  private List<ServerContext> resolve(DataTable paths, String field, List<String> types, CallerController caller)
  {
    List<ServerContext> result = new ArrayList<ServerContext>();
    
    // Each record's path is looked up for the caller. Records whose context is not found or is of
    // an unaccepted type are skipped without an error. For example, with types ["*"] every context
    // found is kept, whatever its type.
    for (DataRecord rec : paths)
    {
      Context con = session.getDirectory().getContext(rec.getString(field), caller);
      
      if (con != null && (types.contains("*") || ContextUtils.matchesToType(con.getType(), types)))
      {
        // Throws ClassCastException if the directory returns a context that is not a
        // ServerContext.
        result.add((ServerContext) con);
      }
    }
    
    return result;
  }
  
  // Windows
  
  public void browse(URI uri)
  {
    // The URI string serves as both the title and the uri field.
    send(new GenericActionCommand(TYPE_BROWSE, uri.toString(), new DataTable(CFT_BROWSE, uri.toString())));
  }
  
  public void showDiff(String title, String firstTitle, String first, String secondTitle, String second)
  {
    // The values follow the field order: first title, first text, second title, second text.
    send(new GenericActionCommand(TYPE_SHOW_DIFF, title, new DataTable(CFT_SHOW_DIFF, firstTitle, first, secondTitle, second)));
  }
  
  /**
   * @param invokerPath
   *          path of the context the guide is run for, or null
   * @param macroName
   *          name of the guide's macro
   */
  public void showGuide(String description, String invokerPath, String macroName)
  {
    send(new GenericActionCommand(TYPE_SHOW_GUIDE, description, new DataTable(CFT_SHOW_GUIDE, invokerPath, macroName)));
  }
  
  /**
   * Opens an event log of the listed events with the given sections and columns.
   * 
   * @param customListenerCode
   *          listener code the event log subscribes with, or null for its own
   */
  public void showEventLog(String title, EntityList events, boolean showRealtime, boolean showHistory, boolean showContextField, boolean showEventField, boolean showLevelField,
      boolean showDataField, boolean showAckField, boolean showEnrichmentsField, Integer customListenerCode, WindowLocation location)
  {
    // Each reference becomes a record of its context and entity in EntityList's format.
    DataTable eventList = new DataTable(EntityList.FORMAT);
    
    for (EntityReference ref : events)
    {
      eventList.addRecord().setValue("context", ref.getContext()).setValue("entity", ref.getEntity());
    }
    
    // Built with no data only to get the command's type and base parameters, which extend copies
    // below.
    ShowEventLog command = new ShowEventLog(title, (DataTable) null);
    command.setLocation(location);
    
    DataTable parameters = extend(command, CFT_SHOW_EVENT_LOG);
    DataRecord rec = parameters.rec();
    rec.setValue(CF_EVENT_LIST, eventList);
    rec.setValue(CF_SHOW_REALTIME, showRealtime);
    rec.setValue(CF_SHOW_HISTORY, showHistory);
    rec.setValue(CF_SHOW_CONTEXT_FIELD, showContextField);
    rec.setValue(CF_SHOW_EVENT_FIELD, showEventField);
    rec.setValue(CF_SHOW_LEVEL_FIELD, showLevelField);
    rec.setValue(CF_SHOW_DATA_FIELD, showDataField);
    rec.setValue(CF_SHOW_ACK_FIELD, showAckField);
    rec.setValue(CF_SHOW_ENRICHMENTS_FIELD, showEnrichmentsField);
    // Null here lets the event log use its own listener code.
    rec.setValue(CF_CUSTOM_LISTENER_CODE, customListenerCode);
    
    send(new GenericActionCommand(command.getType(), title, parameters));
  }
  
  /**
   * Brings the client's dashboard of that name to the front.
   */
  public void activateDashboard(String dashboardName)
  {
    // The name serves as both the title and the name field.
    send(new GenericActionCommand(TYPE_ACTIVATE_DASHBOARD, dashboardName, new DataTable(CFT_ACTIVATE_DASHBOARD, dashboardName)));
  }
  
  /**
   * Sends a command as it is.
   * 
   * @return the client's answer (a response without data when there is no client)
   */
  public GenericActionResponse send(GenericActionCommand command)
  {
    // All window commands pass through here, so without a client they are only logged at debug and
    // skipped.
    if (!session.isInteractive())
    {
      Log.CONTEXT_ACTIONS.debug("No client for command, skipped: " + command);
      // A response with no parameters, so callers reading getParameters get null.
      return new GenericActionResponse(null);
    }
    
    return session.exchange(command);
  }
  
  /**
   * The parameters of the command in the extended format (the command's own fields copied, the
   * added fields at their defaults).
   */
  private static DataTable extend(GenericActionCommand command, TableFormat format)
  {
    DataTable parameters = new DataTable(format, true);
    
    // Both formats passed here are clones of the command's own format with fields appended, so
    // every field of the command's record has a match in the target.
    DataTableReplication.copyRecord(command.getParameters().rec(), parameters.rec());
    
    return parameters;
  }
}
