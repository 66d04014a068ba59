/*
 * Registers in setupMyself the functions and hidden actions of the utilities context; each
 * function is answered by the callF method of the same suffix, using input and output formats that
 * the static block fills once per class. Most functions resolve context paths through the context
 * manager with the caller's controller, so a context the caller can't see is reported as not
 * available, and they wrap every failure other than ContextException into one. Chart data takes
 * the longest path: addChartData splits a series into subseries, reads variable, event or
 * statistics history through ServerChartHelper and the context's statistics, then groups the
 * points into time periods. Host updates are built, optionally signed and sent by the nested
 * DnsUpdate, which must be filled before it is signed or sent.
 */
package com.renretec.linkserver.context;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.AbstractContext;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.EntityReference;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.data.Link;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableBuilding;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.widget.chart.EntitySeries;
import com.renretec.aggregate.common.widget.chart.util.ChartHelper;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.action.ServerAction;
import com.renretec.linkserver.action.ServerActionDefinition;
import com.renretec.linkserver.action.VariableRelatedAction;
import com.renretec.linkserver.action.common.VariableChangesHistoryAction;
import com.renretec.linkserver.config.ServerConfig;
import com.renretec.linkserver.mail.MailChecker;
import com.renretec.linkserver.spc.ChannelProperties;
import com.renretec.linkserver.spc.ContextStatistics;
import com.renretec.linkserver.topology.TopologyProvider;
import com.renretec.linkserver.topology.TopologyProviderManager;
import com.renretec.linkserver.util.ServerChartHelper;
import com.renretec.linkserver.util.SmsHelper;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.mail.internet.InternetAddress;

import org.jfree.data.time.TimeSeries;

/**
 * The root's "utilities" child: functions that do not belong to any single context. Widgets and
 * bindings call them to fill selection lists ("selectionValues", "variablesByMask",
 * "eventsByMask"), graphs ("topology") and charts ("chartData"); the root's actions call the
 * others (variable history, statistics, running an application, mail, SMS and dynamic DNS). The
 * actions registered for all variables and events ("variableHistory", "variableInfo",
 * "eventInfo") live here too.
 */
public class UtilitiesContext extends BaseServerContext
{
  private static final String F_SELECTION_VALUES = "selectionValues";
  private static final String F_VARIABLES_BY_MASK = "variablesByMask";
  private static final String F_EVENTS_BY_MASK = "eventsByMask";
  private static final String F_TOPOLOGY = "topology";
  private static final String F_VARIABLE_HISTORY = "variableHistory";
  private static final String F_EXECUTE = "execute";
  private static final String F_CHECK_MAIL = "checkMail";
  private static final String F_STATISTICS = "statistics";
  private static final String F_RAW_STATISTICS = "rawStatistics";
  private static final String F_DELETE_STATISTICS = "deleteStatistics";
  private static final String F_SEND_MAIL = "sendMail";
  private static final String F_SEND_SMS = "sendSms";
  private static final String F_UPDATE_HOST = "updateHost";
  private static final String F_CHART_DATA = "chartData";
  
  private static final String A_VARIABLE_HISTORY = "variableHistory";
  private static final String A_VARIABLE_INFO = "variableInfo";
  private static final String A_EVENT_INFO = "eventInfo";
  
  /**
   * Input fields of the events an "eventInfo" action is run for.
   */
  private static final String FIELD_CONTEXT = "context";
  private static final String FIELD_ENTITY = "entity";
  
  /**
   * Entity types of chart series (as in references): variables and events.
   */
  private static final int ENTITY_VARIABLE = 1;
  private static final int ENTITY_EVENT = 4;
  
  /**
   * Stands for the statistics reference of a statistics series in the value expression returned
   * for live updates, which gets the processed sample as "value".
   */
  private static final String ENV_VALUE_REFERENCE = "{env/value}";
  
  /**
   * Formats shared by every instance; they are created empty here and receive their fields in the
   * static block below, so they must not change after class loading.
   */
  private static final TableFormat FIFT_SELECTION_VALUES = new TableFormat(1, 1);
  private static final TableFormat FIFT_BY_MASK = new TableFormat(1, 1);
  private static final TableFormat FIFT_TOPOLOGY = new TableFormat(1, 1);
  private static final TableFormat FIFT_VARIABLE_HISTORY = new TableFormat(1, 1);
  private static final TableFormat FOFT_VARIABLE_HISTORY = new TableFormat();
  private static final TableFormat FIFT_EXECUTE = new TableFormat(1, 1);
  private static final TableFormat FOFT_EXECUTE = new TableFormat(1, 1);
  private static final TableFormat FIFT_CONTEXT = new TableFormat(1, 1);
  private static final TableFormat FIFT_SEND_MAIL = new TableFormat(1, 1);
  private static final TableFormat FIFT_SEND_SMS = new TableFormat(1, 1);
  private static final TableFormat FIFT_UPDATE_HOST = new TableFormat(1, 1);
  private static final TableFormat FOFT_CHART_DATA = new TableFormat();
  
  /**
   * Field descriptions are localized strings read once, when the class loads.
   */
  static
  {
    FIFT_SELECTION_VALUES.addField("<tableExpression><S><D=" + Lsres.get().getString("utilTableExpression") + "><E=expression>");
    FIFT_SELECTION_VALUES.addField("<valueExpression><S><D=" + Lsres.get().getString("utilValueExpression") + "><E=expression>");
    FIFT_SELECTION_VALUES.addField("<descriptionExpression><S><F=N><D=" + Lsres.get().getString("utilDescriptionExpression") + "><E=expression>");
    
    FIFT_BY_MASK.addField("<mask><S><D=" + Cres.get().getString("conContextMask") + "><E=contextmask>");
    
    FIFT_TOPOLOGY.addField("<provider><S><D=" + Cres.get().getString("provider") + ">");
    FIFT_TOPOLOGY.addField("<mask><S><D=" + Cres.get().getString("conContextMask") + "><E=contextmask>");
    FIFT_TOPOLOGY.addField("<labelExpression><S><F=N><D=" + Lsres.get().getString("utilLabelExpression") + "><E=expression>");
    
    FIFT_VARIABLE_HISTORY.addField("<context><S><D=" + Cres.get().getString("context") + "><E=context>");
    FIFT_VARIABLE_HISTORY.addField("<variable><S><D=" + Cres.get().getString("variable") + ">");
    
    FOFT_VARIABLE_HISTORY.addField("<time><D><D=" + Cres.get().getString("time") + ">");
    FOFT_VARIABLE_HISTORY.addField("<value><T><F=N><D=" + Cres.get().getString("value") + ">");
    
    FIFT_EXECUTE.addField("<command><S><D=" + Lsres.get().getString("utilCommand") + ">");
    FIFT_EXECUTE.addField("<directory><S><F=N><D=" + Lsres.get().getString("utilWorkingDirectory") + ">");
    
    FOFT_EXECUTE.addField("<exitCode><I><D=" + Lsres.get().getString("utilExitCode") + ">");
    FOFT_EXECUTE.addField("<output><S><D=" + Lsres.get().getString("utilOutput") + "><E=textarea>");
    
    FIFT_CONTEXT.addField("<context><S><D=" + Cres.get().getString("context") + "><E=context>");
    
    FIFT_SEND_MAIL.addField("<recipients><S><D=" + Lsres.get().getString("utilRecipients") + ">");
    FIFT_SEND_MAIL.addField("<subject><S><D=" + Cres.get().getString("subject") + ">");
    FIFT_SEND_MAIL.addField("<message><S><D=" + Cres.get().getString("message") + "><E=textarea>");
    
    FIFT_SEND_SMS.addField("<recipient><S><D=" + Lsres.get().getString("utilRecipient") + ">");
    FIFT_SEND_SMS.addField("<message><S><D=" + Cres.get().getString("message") + "><E=textarea>");
    
    FIFT_UPDATE_HOST.addField("<host><S><D=" + Lsres.get().getString("utilHostName") + ">");
    FIFT_UPDATE_HOST.addField("<address><S><D=" + Cres.get().getString("address") + ">");
    
    // The field order must match the record that addChartData builds: series, subseries,
    // expression, valueExpression, useKey, keyField, key, data.
    FOFT_CHART_DATA.addField("<series><S><D=" + Cres.get().getString("chartSeries") + ">");
    FOFT_CHART_DATA.addField("<subseries><S><F=N><D=" + Lsres.get().getString("utilSubseries") + ">");
    FOFT_CHART_DATA.addField("<expression><S><D=" + Cres.get().getString("expression") + ">");
    FOFT_CHART_DATA.addField("<valueExpression><S><F=N><D=" + Lsres.get().getString("utilValueExpression") + ">");
    FOFT_CHART_DATA.addField("<useKey><B><D=" + Lsres.get().getString("utilUseKey") + ">");
    FOFT_CHART_DATA.addField("<keyField><S><F=N><D=" + Lsres.get().getString("utilKeyField") + ">");
    FOFT_CHART_DATA.addField("<key><S><F=N><D=" + Lsres.get().getString("utilKey") + ">");
    // The default of data is an empty table in the chart data element format.
    FOFT_CHART_DATA.addField(FieldFormat.create("<data><T><D=" + Cres.get().getString("data") + ">").setDefault(new DataTable(ChartHelper.FOFFT_CHART_DATA_DATA_ELEMENT)));
  }
  
  public UtilitiesContext()
  {
    super("utilities");
  }
  
  @Override
  public void setupMyself() throws ContextException
  {
    super.setupMyself();
    
    setDescription(Lsres.get().getString("utilUtilities"));
    
    // Selection lists and graphs are filled for any caller who can see this context.
    FunctionDefinition fd = new FunctionDefinition(F_SELECTION_VALUES, FIFT_SELECTION_VALUES, DataTableBuilding.SELECTION_VALUES_FORMAT, Lsres.get().getString("utilSelectionValues"));
    fd.setConcurrent(true);
    addFunctionDefinition(fd);
    
    fd = new FunctionDefinition(F_VARIABLES_BY_MASK, FIFT_BY_MASK, DataTableBuilding.SELECTION_VALUES_FORMAT, Lsres.get().getString("utilVariablesByMask"));
    fd.setConcurrent(true);
    addFunctionDefinition(fd);
    
    fd = new FunctionDefinition(F_EVENTS_BY_MASK, FIFT_BY_MASK, DataTableBuilding.SELECTION_VALUES_FORMAT, Lsres.get().getString("utilEventsByMask"));
    fd.setConcurrent(true);
    addFunctionDefinition(fd);
    
    fd = new FunctionDefinition(F_TOPOLOGY, FIFT_TOPOLOGY, Link.FORMAT, Lsres.get().getString("utilTopology"));
    fd.setConcurrent(true);
    addFunctionDefinition(fd);
    
    // Series data is read with the caller's permissions, so any caller may ask.
    fd = new FunctionDefinition(F_CHART_DATA, ChartHelper.FIFT_CHART_DATA, FOFT_CHART_DATA, Lsres.get().getString("utilChartData"));
    fd.setConcurrent(true);
    addFunctionDefinition(fd);
    
    // The history is offered to every caller who may read the variable; the function checks that.
    fd = new FunctionDefinition(F_VARIABLE_HISTORY, FIFT_VARIABLE_HISTORY, FOFT_VARIABLE_HISTORY, Lsres.get().getString("conVariableHistory"));
    fd.setConcurrent(true);
    addFunctionDefinition(fd);
    
    fd = new FunctionDefinition(F_EXECUTE, FIFT_EXECUTE, FOFT_EXECUTE, Lsres.get().getString("acExecuteApp"));
    // The administrator permission level is attached to the definition itself; the functions above
    // carry no permission setting of their own.
    fd.setPermissions(ServerPermissionChecker.getAdminPermissions());
    fd.setConcurrent(true);
    addFunctionDefinition(fd);
    
    // Checking mail needs only the engineer level and, unlike most functions here, is not marked
    // concurrent.
    fd = new FunctionDefinition(F_CHECK_MAIL, TableFormat.EMPTY_FORMAT, TableFormat.EMPTY_FORMAT, Lsres.get().getString("mailCheckMail"));
    fd.setPermissions(ServerPermissionChecker.getEngineerPermissions());
    addFunctionDefinition(fd);
    
    fd = new FunctionDefinition(F_STATISTICS, FIFT_CONTEXT, ContextStatistics.VFT_STATISTICS_RESULT, Lsres.get().getString("spcStatistics"));
    fd.setPermissions(ServerPermissionChecker.getAdminPermissions());
    fd.setConcurrent(true);
    addFunctionDefinition(fd);
    
    fd = new FunctionDefinition(F_RAW_STATISTICS, FIFT_CONTEXT, ContextStatistics.VFT_STATISTICS_RESULT, Lsres.get().getString("conRawStatistics"));
    fd.setPermissions(ServerPermissionChecker.getAdminPermissions());
    fd.setConcurrent(true);
    addFunctionDefinition(fd);
    
    // Deleting statistics and updating a host are not marked concurrent either.
    fd = new FunctionDefinition(F_DELETE_STATISTICS, FIFT_CONTEXT, TableFormat.EMPTY_FORMAT, Lsres.get().getString("spcPurgeStatistics"));
    fd.setPermissions(ServerPermissionChecker.getAdminPermissions());
    addFunctionDefinition(fd);
    
    fd = new FunctionDefinition(F_SEND_MAIL, FIFT_SEND_MAIL, TableFormat.EMPTY_FORMAT, Lsres.get().getString("mailSendMail"));
    fd.setPermissions(ServerPermissionChecker.getAdminPermissions());
    fd.setConcurrent(true);
    addFunctionDefinition(fd);
    
    fd = new FunctionDefinition(F_SEND_SMS, FIFT_SEND_SMS, TableFormat.EMPTY_FORMAT, Lsres.get().getString("conSendSms"));
    fd.setPermissions(ServerPermissionChecker.getAdminPermissions());
    fd.setConcurrent(true);
    addFunctionDefinition(fd);
    
    fd = new FunctionDefinition(F_UPDATE_HOST, FIFT_UPDATE_HOST, TableFormat.EMPTY_FORMAT, Lsres.get().getString("conUpdateHost"));
    fd.setPermissions(ServerPermissionChecker.getAdminPermissions());
    addFunctionDefinition(fd);
    
    // Reached only through the variable and event actions registered against these names (see
    // EntityRelatedActionsHelper), so they are hidden.
    ServerActionDefinition ad = new ServerActionDefinition(A_VARIABLE_HISTORY, Lsres.get().getString("acViewChangeHistory"), VariableChangesHistoryAction.class);
    ad.setIcon("cm_history");
    ad.setHidden(true);
    addActionDefinition(ad);
    
    ad = new ServerActionDefinition(A_VARIABLE_INFO, Lsres.get().getString("acViewVariableInfo"), VariableInfoAction.class);
    ad.setIcon("cm_variable");
    ad.setHidden(true);
    addActionDefinition(ad);
    
    ad = new ServerActionDefinition(A_EVENT_INFO, Lsres.get().getString("acViewEventDef"), EventInfoAction.class);
    ad.setIcon("cm_event");
    ad.setHidden(true);
    addActionDefinition(ad);
  }
  
  /**
   * Evaluates the table expression, then the value and description expressions once per row of
   * that table (the row being the default table and row). Without a description expression the
   * value also serves as description. For example ("{.:functions}", "{#row}", "{name}") lists the
   * row numbers of this context's functions described by their names.
   */
  public DataTable callFselectionValues(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    DataRecord params = parameters.rec();
    
    String descriptionExpression = params.getString("descriptionExpression");
    
    Expression valueExp = new Expression(params.getString("valueExpression"));
    // An empty description expression counts as absent, so the value is repeated as the
    // description.
    Expression descriptionExp = descriptionExpression != null && descriptionExpression.length() > 0 ? new Expression(descriptionExpression) : null;
    
    DataTable res = new DataTable(def.getOutputFormat());
    
    try
    {
      // This context is the evaluator's default context and the caller's controller is passed in,
      // so references in all three expressions resolve for that caller.
      Evaluator evaluator = new Evaluator(getContextManager(), this, null, caller);
      
      DataTable table = evaluator.evaluateToDataTable(new Expression(params.getString("tableExpression")));
      
      // A table expression that yields no table gives an empty list rather than an error.
      if (table == null)
      {
        return res;
      }
      
      // The table is set once and only the row changes per pass, so row references such as {#row}
      // and field references read from row i.
      evaluator.getDefaultResolver().setDefaultTable(table);
      
      for (int i = 0; i < table.getRecordCount(); i++)
      {
        evaluator.getDefaultResolver().setDefaultRow(i);
        
        Object value = evaluator.evaluate(valueExp);
        Object description = descriptionExp != null ? evaluator.evaluate(descriptionExp) : value;
        
        // Null results stay null in both columns; anything else is stored through toString, so a
        // row number 3 becomes "3".
        res.addRecord().addString(value != null ? value.toString() : null).addString(description != null ? description.toString() : null);
      }
    }
    catch (Exception ex)
    {
      // Every failure, a ContextException included, is rewrapped with its message and kept as the
      // cause.
      throw new ContextException(ex.getMessage(), ex);
    }
    
    return res;
  }
  
  /**
   * The variables (hidden ones excluded) of the contexts matching the mask that the caller may
   * see: one row per variable name with its description, sorted by description.
   */
  public DataTable callFvariablesByMask(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    // Insertion-ordered and keyed by variable name: the first context that lists a name supplies
    // its description and later ones are skipped. For example, if contexts a and b both define
    // "status", described "State" in a and "Status" in b, and a comes first in the expansion, the
    // single row is ("status", "State").
    Map<String, String> entities = new LinkedHashMap<String, String>();
    
    for (Context con : expandMask(parameters.rec().getString("mask"), caller))
    {
      for (VariableDefinition vd : (List<VariableDefinition>) con.getVariableDefinitions(caller, false))
      {
        if (!entities.containsKey(vd.getName()))
        {
          entities.put(vd.getName(), vd.getDescription() != null ? vd.getDescription() : vd.getName());
        }
      }
    }
    
    // The final sort reorders the rows by description, so the insertion order only decides which
    // description wins.
    return entitiesToSelectionValues(def, entities);
  }
  
  /**
   * The events (hidden ones excluded) of the contexts matching the mask that the caller may see:
   * one row per event name with its description, sorted by description.
   */
  public DataTable callFeventsByMask(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    // As in callFvariablesByMask, the first context listing an event name supplies its
    // description.
    Map<String, String> entities = new LinkedHashMap<String, String>();
    
    for (Context con : expandMask(parameters.rec().getString("mask"), caller))
    {
      for (EventDefinition ed : (List<EventDefinition>) con.getEventDefinitions(caller, false))
      {
        if (!entities.containsKey(ed.getName()))
        {
          entities.put(ed.getName(), ed.getDescription() != null ? ed.getDescription() : ed.getName());
        }
      }
    }
    
    return entitiesToSelectionValues(def, entities);
  }
  
  private List<Context> expandMask(String mask, CallerController caller)
  {
    // A null or empty mask matches nothing and returns a new empty list without asking
    // ContextUtils.
    if (mask == null || mask.length() == 0)
    {
      return new ArrayList<Context>();
    }
    
    return ContextUtils.expandMaskToContexts(mask, getContextManager(), caller);
  }
  
  private DataTable entitiesToSelectionValues(FunctionDefinition def, Map<String, String> entities)
  {
    DataTable res = new DataTable(def.getOutputFormat());
    
    for (Map.Entry<String, String> entry : entities.entrySet())
    {
      // Name, then description: the two fields of the selection values format, in that order.
      res.addRecord().addString(entry.getKey()).addString(entry.getValue());
    }
    
    res.sort(DataTableBuilding.FIELD_DESCRIPTION, true);
    
    return res;
  }
  
  /**
   * The links between the contexts matching the mask, as found by the named topology provider.
   * When a label expression is given, an end without a description of its own is described by
   * the expression evaluated in that end's context (for example "{info$description}").
   */
  public DataTable callFtopology(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    DataRecord params = parameters.rec();
    
    String providerName = params.getString("provider");
    
    // A missing provider name and an unknown one fail alike, with the name (or "null") appended to
    // the message.
    TopologyProvider provider = providerName != null ? TopologyProviderManager.getProvider(providerName) : null;
    
    if (provider == null)
    {
      throw new ContextException(Lsres.get().getString("utilUnknownTopologyProvider") + providerName);
    }
    
    String labelExpression = params.getString("labelExpression");
    
    try
    {
      // The provider gets only the contexts that the mask expands to for this caller, together
      // with the caller itself.
      List<Link> links = provider.getTopology(expandMask(params.getString("mask"), caller), caller);
      
      // The links are changed in place before conversion, so ends that already have descriptions
      // from the provider keep them and only the null ones get labels.
      if (labelExpression != null && labelExpression.length() > 0)
      {
        Expression label = new Expression(labelExpression);
        // One evaluator serves every link; evaluateLabel sets its default context before each
        // evaluation, so no label is computed in the previous end's context.
        Evaluator evaluator = new Evaluator(getContextManager(), caller);
        
        for (Link link : links)
        {
          if (link.getSourceDescription() == null)
          {
            link.setSourceDescription(evaluateLabel(evaluator, label, link.getSource(), caller));
          }
          
          if (link.getTargetDescription() == null)
          {
            link.setTargetDescription(evaluateLabel(evaluator, label, link.getTarget(), caller));
          }
        }
      }
      
      // The link objects' properties become rows of the Link format.
      return DataTableConversion.beansToTable(links, def.getOutputFormat(), true);
    }
    catch (ContextException ex)
    {
      // ContextExceptions pass through unchanged; every other failure is wrapped.
      throw ex;
    }
    catch (Exception ex)
    {
      throw new ContextException(ex.getMessage(), ex);
    }
  }
  
  /**
   * A path that does not resolve, or an expression that fails, gives no label.
   */
  private String evaluateLabel(Evaluator evaluator, Expression label, String path, CallerController caller)
  {
    // The end's path is resolved with the caller's controller, so an end the caller can't see also
    // gets no label.
    Context con = path != null ? getContextManager().get(path, caller) : null;
    
    if (con == null)
    {
      return null;
    }
    
    try
    {
      evaluator.getDefaultResolver().setDefaultContext(con);
      return evaluator.evaluateToString(label);
    }
    catch (Exception ex)
    {
      // A failure is logged only at debug level, and the end keeps a null description.
      Log.CONTEXT.debug("Error evaluating topology label of '" + path + "': " + ex.getMessage(), ex);
      return null;
    }
  }
  
  /**
   * History of chart series, one input record per series: the points of the series' expression
   * over the changes of a variable (type 1) or over the events of an event (type 4) of a context,
   * from fromDate on (the whole history when null), merged per period of the grouping unit by the
   * aggregation. A variable series is passed through its change type (ChangeProcessor) first. A
   * variable expression referring to a statistics channel ("{statistics/channel(\"key\")}") reads
   * the channel's stored values for the grouping period and aggregation instead (the channel
   * applies the change type), after feeding it the variable's current value so that its periods
   * reach the present. A propagated variable series gives one result record per record of
   * the variable's current value, its subseries name being the series name evaluated on that
   * record. Each result record also tells how to follow the series live: the expression to
   * evaluate on new values or events, the expression turning that into the point value (for
   * statistics series), and the key locating the series' record in new variable values.
   */
  public DataTable callFchartData(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    DataTable res = new DataTable(def.getOutputFormat());
    
    // Each input record appends its own rows, one per subseries, in input order; a failure in any
    // series fails the whole call.
    for (DataRecord params : parameters)
    {
      addChartData(params, caller, res);
    }
    
    return res;
  }
  
  private void addChartData(DataRecord params, CallerController caller, DataTable res) throws ContextException
  {
    String path = params.getString("context");
    
    Context con = getContextManager().get(path, caller);
    
    // instanceof also rejects null, so a path that doesn't resolve for this caller gives the same
    // not-available error.
    if (!(con instanceof ServerContext))
    {
      throw new ContextException(Cres.get().getString("conNotAvail") + path);
    }
    
    ServerContext context = (ServerContext) con;
    
    int entityType = params.getInt("type");
    
    // Only types 1 and 4 are charted; any other type fails before anything is read.
    if (entityType != ENTITY_VARIABLE && entityType != ENTITY_EVENT)
    {
      throw new ContextException(Lsres.get().getString("utilChartUnsupportedType") + entityType);
    }
    
    EntitySeries series = new EntitySeries(params.getString("series"), context.getPath(), params.getString("entity"), params.getString("expression"), params.getInt("aggregation"), params.getBoolean("propagate"), params.getInt("changeType"));
    series.setDateExpression(params.getString("dateExpression"));
    
    // fromDate and grouping apply to every subseries; with includeHistory false only the
    // live-update fields are returned, each with an empty point table.
    Date fromDate = params.getDate("fromDate");
    int grouping = params.getInt("grouping");
    boolean includeHistory = params.getBoolean("includeHistory");
    
    try
    {
      Evaluator evaluator = ChartHelper.createTimeSeriesEvaluator(getContextManager(), context, caller, null);
      
      // Each subseries is mapped to the row of the variable's current value that it stands for;
      // that row supplies its key below.
      Map<EntitySeries, Integer> subseries = ServerChartHelper.propagateSeries(entityType, series, getContextManager(), context, evaluator, caller);
      
      // Left on the evaluator by propagateSeries for variable series
      DataTable currentValue = entityType == ENTITY_VARIABLE ? evaluator.getDefaultResolver().getDefaultTable() : null;
      
      // Event series never read statistics; for a variable series, whether a statistics reference
      // is present decides which branch is taken below.
      Reference statisticsReference = entityType == ENTITY_VARIABLE ? ServerChartHelper.findStatisticsReference(new Expression(series.getExpression())) : null;
      
      if (statisticsReference != null)
      {
        // Statistics channels belong to BaseServerContext, so any other ServerContext is reported
        // as not available.
        if (!(context instanceof BaseServerContext))
        {
          throw new ContextException(Cres.get().getString("conNotAvail") + path);
        }
        
        // The channels are fed only when their history is going to be read.
        if (includeHistory)
        {
          bringStatisticsUpToDate((BaseServerContext) context, series.getEntity(), currentValue, caller);
        }
      }
      
      // Subseries of one series read the same history, loaded once
      Map<EntityReference, SoftReference<Map<Date, DataTable>>> variableHistoryCache = new HashMap<EntityReference, SoftReference<Map<Date, DataTable>>>();
      // Soft references let the garbage collector drop a loaded history under memory pressure; a
      // cleared entry is simply loaded again.
      Map<EntityReference, SoftReference<List<Event>>> eventHistoryCache = new HashMap<EntityReference, SoftReference<List<Event>>>();
      
      for (Map.Entry<EntitySeries, Integer> entry : subseries.entrySet())
      {
        EntitySeries ss = entry.getKey();
        Integer row = entry.getValue();
        
        // The same evaluator is passed to the history readers, so the current value and this
        // subseries' row are set again before its key and points are evaluated.
        evaluator.getDefaultResolver().setDefaultTable(currentValue);
        evaluator.getDefaultResolver().setDefaultRow(row);
        
        Expression expression = new Expression(ss.getExpression());
        // An empty date expression counts as absent.
        Expression dateExpression = ss.getDateExpression() != null && ss.getDateExpression().length() > 0 ? new Expression(ss.getDateExpression()) : null;
        
        // Live-update defaults: new values are followed with the subseries' own expression, with
        // no value expression, no key field and no key.
        String updateExpression = ss.getExpression();
        String valueExpression = null;
        String keyField = null;
        String key = null;
        
        // Stays empty unless history is included, so the record then carries an empty point table.
        Map<Date, Number> history = Collections.emptyMap();
        
        if (entityType == ENTITY_EVENT)
        {
          if (includeHistory)
          {
            history = ServerChartHelper.fetchEventHistory(caller, eventHistoryCache, ss.getContext(), ss.getEntity(), expression, dateExpression, fromDate, evaluator);
          }
        }
        else if (statisticsReference == null)
        {
          // The key of a plain variable series is the value of the first key field in the
          // subseries' row; for example, key field "id" with "pump1" in that row gives key
          // "pump1", and no row or no key field gives null.
          keyField = findKeyField(currentValue);
          key = row != null && keyField != null ? currentValue.getRecord(row).getValueAsString(keyField) : null;
          
          if (includeHistory)
          {
            EntityReference entityRef = new EntityReference(ss.getContext(), ss.getEntity());
            
            SoftReference<Map<Date, DataTable>> cached = variableHistoryCache.get(entityRef);
            Map<Date, DataTable> rawHistory = cached != null ? cached.get() : null;
            
            // A cached raw history is reprocessed with this subseries' expression and change type;
            // otherwise fetchRawVariableHistory loads and processes it, and it is passed the
            // cache.
            history = rawHistory != null ? ServerChartHelper.processRawVariableHistory(rawHistory, expression, dateExpression, evaluator, ss.getType()) : ServerChartHelper.fetchRawVariableHistory(caller,
                variableHistoryCache, entityRef, expression, dateExpression, evaluator, fromDate, ss.getType());
          }
        }
        else
        {
          BaseServerContext statisticsContext = (BaseServerContext) context;
          
          // The statistics branch takes the channel from the reference's entity and the key from
          // its first parameter.
          String channel = statisticsReference.getEntity();
          
          key = statisticsKey(statisticsReference, evaluator);
          
          ChannelProperties properties = statisticsContext.getStatisticsChannelProperties(channel);
          
          // Without channel properties, for a channel the context doesn't know, the live-update
          // fields keep their defaults.
          if (properties != null)
          {
            // Live updates compute the channel's sample and apply the chart expression to it
            updateExpression = properties.getExpression();
            // For example, "{statistics/channel(\"k\")} * 10" becomes "{env/value} * 10", so each
            // new channel sample is multiplied by 10 for the live chart.
            valueExpression = replaceReference(ss.getExpression(), statisticsReference, ENV_VALUE_REFERENCE);
            // A key field is reported only when the channel uses one.
            keyField = properties.isUseKeyField() ? properties.getKeyFieldOrNull() : null;
          }
          
          if (includeHistory)
          {
            // The channel's stored values for this grouping, aggregation and change type, each
            // moved into the interval it covers.
            history = statisticsHistory(statisticsContext.getStatistics(channel, key, expression, evaluator, fromDate, grouping, ss.getAggregation(), ss.getType()));
          }
        }
        
        // A subseries without a name gets an empty time series name.
        TimeSeries ts = new TimeSeries(ss.getName() != null ? ss.getName() : "");
        
        for (Map.Entry<Date, Number> point : history.entrySet())
        {
          Number value = point.getValue();
          
          // Null and NaN points are dropped instead of being charted.
          if (value == null || Double.isNaN(value.doubleValue()))
          {
            continue;
          }
          
          // Each point's time is mapped to the period of the grouping unit that contains it.
          ChartHelper.addValueToTimeSeries(ts, ChartHelper.getRegularTimePeriod(point.getKey(), grouping), value, ss.getAggregation(), false);
        }
        
        // The series column holds the input series' name for every subseries and the subseries
        // column holds the subseries' own name; useKey is true exactly when a key field was found.
        res.addRecord().addString(series.getName()).addString(ss.getName()).addString(updateExpression).addString(valueExpression).addBoolean(keyField != null).addString(keyField).addString(key)
            .addDataTable(ServerChartHelper.buildSeriesData(ts));
      }
    }
    catch (ContextException ex)
    {
      throw ex;
    }
    catch (Exception ex)
    {
      throw new ContextException(ex.getMessage(), ex);
    }
  }
  
  /**
   * A statistics channel stores a period only once a sample later than the period's end arrives,
   * so its last periods would be missing from the chart until the variable changes again. The
   * variable's current value, which holds until now, is therefore fed to its channels as the
   * sample of the present moment before their history is read.
   */
  private static void bringStatisticsUpToDate(BaseServerContext context, String variable, DataTable currentValue, CallerController caller) throws ContextException
  {
    ContextStatistics statistics = context.getContextStatistics();
    
    // Without statistics, or without a current value to feed, the channels are left as they are.
    if (statistics == null || currentValue == null)
    {
      return;
    }
    
    // The current value is stamped with the present time; the context's statistics are saved only
    // when update reports a change.
    if (statistics.update(variable, currentValue, context, caller, new Date()))
    {
      context.saveStatistics();
    }
  }
  
  /**
   * Name of the first key field of the table's format, or null.
   */
  private static String findKeyField(DataTable table)
  {
    if (table == null)
    {
      return null;
    }
    
    // Fields are scanned in format order, so the first key field wins.
    for (FieldFormat ff : table.getFormat())
    {
      if (ff.isKeyField())
      {
        return ff.getName();
      }
    }
    
    return null;
  }
  
  /**
   * The record key a statistics reference names: its first parameter, a text or an expression
   * evaluated on the series' record. Null when it has none.
   */
  private static String statisticsKey(Reference reference, Evaluator evaluator) throws Exception
  {
    // Only the first parameter counts: channel("pump1") gives "pump1", and an expression parameter
    // gives its value on the current default row.
    if (reference.getParameters().isEmpty())
    {
      return null;
    }
    
    Object parameter = reference.getParameters().get(0);
    
    if (parameter instanceof Expression)
    {
      // The expression is evaluated with whatever default table and row the evaluator holds;
      // addChartData sets them to the subseries' row beforehand.
      parameter = evaluator.evaluate((Expression) parameter);
    }
    
    return parameter != null ? parameter.toString() : null;
  }
  
  /**
   * A statistics row is stamped with the end of the interval it covers; it is moved into that
   * interval, so that it falls into the chart period of the same length starting there.
   */
  private static Map<Date, Number> statisticsHistory(Map<Date, Number> statistics)
  {
    Map<Date, Number> history = new LinkedHashMap<Date, Number>();
    
    // Null statistics give an empty map; otherwise the channel map's iteration order is kept.
    if (statistics != null)
    {
      for (Map.Entry<Date, Number> entry : statistics.entrySet())
      {
        // For example, an hourly row stamped 10:00:00.000 moves to 09:59:59.999 and so lands in
        // the 09:00 period instead of the 10:00 one.
        history.put(new Date(entry.getKey().getTime() - 1), entry.getValue());
      }
    }
    
    return history;
  }
  
  /**
   * The expression text with each reference (in braces) equal to the given one replaced.
   */
  private static String replaceReference(String text, Reference reference, String replacement)
  {
    // Only the outermost brace pairs are compared, and a reference nested inside another stays
    // part of the outer text; with the reference of "{a}", the text "{a} + {b}" becomes the
    // replacement followed by " + {b}".
    StringBuilder res = new StringBuilder();
    
    int pos = 0;
    
    while (true)
    {
      int start = text.indexOf('{', pos);
      
      int end = start != -1 ? closingBrace(text, start) : -1;
      
      // When no "{" is left, or the last one is never closed, the scan ends and the rest of the
      // text is copied unchanged.
      if (end == -1)
      {
        break;
      }
      
      // The image includes both braces, the form the Reference constructor is given.
      String image = text.substring(start, end + 1);
      
      res.append(text, pos, start).append(isReference(image, reference) ? replacement : image);
      
      pos = end + 1;
    }
    
    return res.append(text.substring(pos)).toString();
  }
  
  private static int closingBrace(String text, int start)
  {
    // Depth is counted from the opening brace, so "{x{y}}" closes at its last brace; -1 means the
    // braces never balance.
    int depth = 0;
    
    for (int i = start; i < text.length(); i++)
    {
      if (text.charAt(i) == '{')
      {
        depth++;
      }
      else if (text.charAt(i) == '}' && --depth == 0)
      {
        return i;
      }
    }
    
    return -1;
  }
  
  private static boolean isReference(String image, Reference reference)
  {
    try
    {
      // Text that doesn't parse as a reference makes the constructor throw
      // IllegalArgumentException; it then counts as unequal and is kept as it is.
      return reference.equals(new Reference(image));
    }
    catch (IllegalArgumentException ex)
    {
      return false;
    }
  }
  
  /**
   * Every recorded value of the variable, oldest first, each with the time it was set. The caller
   * must be able to see the context and read the variable.
   */
  public DataTable callFvariableHistory(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    DataRecord params = parameters.rec();
    
    String path = params.getString("context");
    String variable = params.getString("variable");
    
    // Resolved with the caller's controller, so a context the caller can't see is reported as not
    // available.
    Context con = Server.getContextManager().get(path, caller);
    
    if (con == null)
    {
      throw new ContextException(Cres.get().getString("conNotAvail") + path);
    }
    
    // The definition is also looked up with the caller, so a variable the caller can't get fails
    // here before any history is loaded.
    if (con.getVariableDefinition(variable, caller) == null)
    {
      throw new ContextException(Cres.get().getString("conVarNotAvail") + variable);
    }
    
    DataTable res = new DataTable(def.getOutputFormat());
    
    try
    {
      Map<Date, DataTable> history = ServerContextUtils.getVariableHistory(caller, con.getPath(), variable, null, null, null, true);
      
      // Rows follow the map's iteration order, and each stored value table goes whole into the
      // value field.
      for (Map.Entry<Date, DataTable> entry : history.entrySet())
      {
        res.addRecord().addDate(entry.getKey()).addDataTable(entry.getValue());
      }
    }
    catch (ContextException ex)
    {
      throw ex;
    }
    catch (Exception ex)
    {
      throw new ContextException(ex.getMessage(), ex);
    }
    
    return res;
  }
  
  /**
   * Runs the command line on the server host (in the given working directory, if any), waits for
   * it to finish and returns its exit code and output (error output included).
   */
  public DataTable callFexecute(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    DataRecord params = parameters.rec();
    
    String command = params.getString("command");
    String directory = params.getString("directory");
    
    // The command line is split before anything runs, so a blank one fails with no process
    // started.
    List<String> arguments = parseCommandLine(command);
    
    if (arguments.isEmpty())
    {
      throw new ContextException(Lsres.get().getString("utilNoCommand"));
    }
    
    try
    {
      ProcessBuilder builder = new ProcessBuilder(arguments);
      
      if (directory != null && directory.length() > 0)
      {
        // An empty directory counts as absent; the child then starts in the server process's
        // working directory.
        builder.directory(new File(directory));
      }
      
      // With error output merged into standard output there is only one stream to drain, so the
      // child can't block on a full error pipe while this thread reads the other one.
      builder.redirectErrorStream(true);
      
      Log.CONTEXT.info("Executing '" + command + "' on request of " + caller);
      
      Process process = builder.start();
      
      // Closing the child's standard input at once lets a command that reads input see end of
      // stream instead of waiting for input that never comes.
      process.getOutputStream().close();
      
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      
      InputStream is = process.getInputStream();
      
      // All output is read before waitFor, since waiting first could hang once the child fills its
      // output pipe; this loop returns only after the child closes its output.
      try
      {
        byte[] buffer = new byte[4096];
        int count;
        
        while ((count = is.read(buffer)) != -1)
        {
          output.write(buffer, 0, count);
        }
      }
      finally
      {
        is.close();
      }
      
      // The exit code is returned as it is; a nonzero code is not turned into an error.
      int exitCode = process.waitFor();
      
      DataTable res = new DataTable(def.getOutputFormat());
      // The collected output is decoded with the platform's default charset.
      res.addRecord().addInt(exitCode).addString(new String(output.toByteArray(), Charset.defaultCharset()));
      return res;
    }
    catch (InterruptedException ex)
    {
      // The interrupt flag is restored before the failure is reported, so code further up still
      // sees it.
      Thread.currentThread().interrupt();
      throw new ContextException(ex.getMessage(), ex);
    }
    catch (IOException ex)
    {
      throw new ContextException(ex.getMessage(), ex);
    }
  }
  
  /**
   * Splits a command line at whitespace; double quotes group words into one argument.
   */
  private static List<String> parseCommandLine(String command)
  {
    // For example, ls "my dir" x gives [ls, my dir, x]; a null command gives an empty list, and so
    // does one made only of blanks.
    List<String> arguments = new ArrayList<String>();
    
    if (command == null)
    {
      return arguments;
    }
    
    StringBuilder current = new StringBuilder();
    boolean quoted = false;
    boolean hasArgument = false;
    
    for (char c : command.toCharArray())
    {
      if (c == '"')
      {
        // A quote toggles quoting and is dropped, but it marks an argument even when nothing else
        // follows, so "" gives one empty argument and he"llo" gives hello.
        quoted = !quoted;
        hasArgument = true;
      }
      else if (Character.isWhitespace(c) && !quoted)
      {
        // Whitespace outside quotes ends the current argument only if there is one, so leading and
        // repeated blanks give no empty arguments.
        if (hasArgument)
        {
          arguments.add(current.toString());
          current.setLength(0);
          hasArgument = false;
        }
      }
      else
      {
        // Every other character, a backslash included, is kept as it is.
        current.append(c);
        hasArgument = true;
      }
    }
    
    // An unclosed quote keeps the rest of the line, blanks included, in the last argument.
    if (hasArgument)
    {
      arguments.add(current.toString());
    }
    
    return arguments;
  }
  
  /**
   * Processes the incoming mail now (e-mail replies acknowledging events).
   */
  public DataTable callFcheckMail(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    // The check runs in the calling thread before the function returns.
    MailChecker.checkIncomingMail();
    
    return null;
  }
  
  /**
   * Aggregated statistics of every statistics channel of the context, one row per channel.
   */
  public DataTable callFstatistics(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    BaseServerContext con = getStatisticsContext(parameters, caller);
    
    ContextStatistics statistics = con.getContextStatistics();
    
    // A context without statistics yields an empty table in the output format rather than an
    // error.
    return statistics != null ? statistics.results(con) : new DataTable(def.getOutputFormat());
  }
  
  /**
   * Raw (not aggregated) statistics of every statistics channel of the context, one row per
   * channel.
   */
  public DataTable callFrawStatistics(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    BaseServerContext con = getStatisticsContext(parameters, caller);
    
    ContextStatistics statistics = con.getContextStatistics();
    
    return statistics != null ? statistics.rawResults(con) : new DataTable(def.getOutputFormat());
  }
  
  /**
   * Drops the data collected by every statistics channel of the context. The channels themselves
   * stay, with their properties, and start collecting anew.
   */
  public DataTable callFdeleteStatistics(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    BaseServerContext con = getStatisticsContext(parameters, caller);
    
    ContextStatistics statistics = con.getContextStatistics();
    
    // There is nothing to delete on a context without statistics.
    if (statistics == null)
    {
      return null;
    }
    
    // Kept so that the same channels can be set again afterwards.
    DataTable properties = statistics.getStatisticsProperties();
    
    // Removing every channel destroys its stored data; the channels are then created again empty.
    statistics.setStatisticsProperties(new DataTable(properties.getFormat()));
    statistics.setStatisticsProperties(properties);
    
    // Saved so that the emptied channels stay empty after a restart of the statistics.
    con.saveStatistics();
    
    return null;
  }
  
  private BaseServerContext getStatisticsContext(DataTable parameters, CallerController caller) throws ContextException
  {
    String path = parameters.rec().getString("context");
    
    Context con = Server.getContextManager().get(path, caller);
    
    // A missing path, a context the caller can't see and a context that isn't a BaseServerContext
    // are all reported as not available.
    if (!(con instanceof BaseServerContext))
    {
      throw new ContextException(Cres.get().getString("conNotAvail") + path);
    }
    
    return (BaseServerContext) con;
  }
  
  /**
   * Sends a plain text e-mail. Recipients are separated by commas.
   */
  public DataTable callFsendMail(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    DataRecord params = parameters.rec();
    
    try
    {
      // InternetAddress.parse splits the comma-separated list; an address it rejects fails the
      // call before anything is sent.
      List<InternetAddress> recipients = Arrays.asList(InternetAddress.parse(params.getString("recipients")));
      
      Server.getMailManager().send(recipients, params.getString("subject"), params.getString("message"), null);
    }
    catch (Exception ex)
    {
      throw new ContextException(ex.getMessage(), ex);
    }
    
    return null;
  }
  
  public DataTable callFsendSms(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    DataRecord params = parameters.rec();
    
    try
    {
      // Recipient and message are passed on as entered; any failure, checked or not, becomes a
      // ContextException carrying the original as its cause.
      SmsHelper.sendSms(params.getString("recipient"), params.getString("message"));
    }
    catch (Exception ex)
    {
      throw new ContextException(ex.getMessage(), ex);
    }
    
    return null;
  }
  
  /**
   * Points the host name at the address through a dynamic DNS update (RFC 2136) sent to the DNS
   * server of the server configuration: the host's old records of the address type are replaced
   * by one record with the configured TTL. A name without a trailing dot is taken relative to the
   * configured zone. The update is signed with the configured TSIG key (HMAC-MD5) when TSIG is
   * enabled.
   */
  public DataTable callFupdateHost(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    ServerConfig config = Server.getConfig();
    
    // Nothing is sent while dynamic DNS is switched off in the configuration.
    if (!config.isDdnsEnabled())
    {
      throw new ContextException(Lsres.get().getString("utilDdnsDisabled"));
    }
    
    DataRecord params = parameters.rec();
    
    String host = params.getString("host");
    
    try
    {
      // The zone is made absolute first, so "lan" and "lan." name the same zone.
      DnsUpdate update = new DnsUpdate(config.getDdnsZone());
      
      // InetAddress.getByName parses a literal or looks a name up before the message is built; the
      // resulting address family picks an A or AAAA record.
      update.replaceAddress(host, InetAddress.getByName(params.getString("address")), config.getDdnsTtl());
      
      // Signing must come after replaceAddress, since it appends to the finished message.
      if (config.isDdnsUseTsigKeys())
      {
        update.sign(config.getDdnsTsigKeyName(), config.getDdnsTsigKeyValue());
      }
      
      // The configured timeout is in seconds: 5 becomes 5000 ms for the connect and for the reads.
      update.send(config.getDdnsServerIp(), config.getDdnsServerPort(), config.isDdnsTcpMode(), config.getDdnsTimeout() * 1000);
    }
    catch (Exception ex)
    {
      // Every failure, whether resolving, signing, sending or an error answer, is reported
      // together with the host name.
      throw new ContextException(MessageFormat.format(Lsres.get().getString("utilDdnsUpdateFailed"), host) + ex.getMessage(), ex);
    }
    
    return null;
  }
  
  /**
   * Shows the definition of the variable the action is run for.
   */
  public static class VariableInfoAction extends VariableRelatedAction
  {
    @Override
    protected void processVariable(ServerContext con, VariableDefinition vd, DataRecord record, String field, ServerActionInput parameters) throws ContextException
    {
      DataTable info = new DataTable(AbstractContext.VARIABLE_DEFINITION_FORMAT);
      // The cast requires the variable's context to be an AbstractContext; the definition is shown
      // as a one-record table.
      info.addRecord(((AbstractContext) con).varDefToDataRecord(vd));
      
      getProcessor().editData(Lsres.get().getString("acViewVariableInfo"), info, true, false);
    }
  }
  
  /**
   * Shows the definitions of the events the action is run for. Like the input of variable
   * actions, the input lists them one record each: "context" (path of the event's context; the
   * defining context when absent or null) and "entity" (the event name).
   */
  public static class EventInfoAction extends ServerAction
  {
    @Override
    protected ActionResult execute(ServerActionInput parameters) throws ContextException
    {
      DataTable data = parameters.getData();
      
      // Input without an entity field shows nothing and returns no result.
      if (!data.getFormat().hasField(FIELD_ENTITY))
      {
        return null;
      }
      
      DataTable info = new DataTable(AbstractContext.EVENT_DEFINITION_FORMAT);
      
      for (DataRecord rec : data)
      {
        // Without a context field every record falls back to the defining context.
        String path = data.getFormat().hasField(FIELD_CONTEXT) ? rec.getString(FIELD_CONTEXT) : null;
        
        // Paths are resolved through the defining context with the action's caller controller.
        Context con = path != null ? getDefiningContext().get(path, getCallerController()) : getDefiningContext();
        
        // A context that isn't found, or isn't an AbstractContext, stops the whole action with no
        // definitions shown.
        if (!(con instanceof AbstractContext))
        {
          throw new ContextException(Cres.get().getString("conNotAvail") + path);
        }
        
        String event = rec.getString(FIELD_ENTITY);
        
        EventDefinition ed = con.getEventDefinition(event, getCallerController());
        
        // An event that is unknown or that the caller can't see fails in the same way.
        if (ed == null)
        {
          throw new ContextException(Cres.get().getString("conEvtNotAvail") + event);
        }
        
        info.addRecord(((AbstractContext) con).evtDefToDataRecord(ed));
      }
      
      // All definitions are shown together, in input order, in a single table.
      getProcessor().editData(Lsres.get().getString("acViewEventDef"), info, true, false);
      
      return null;
    }
  }
  
  /**
   * A DNS UPDATE message replacing the address records of one host, optionally TSIG-signed.
   */
  private static class DnsUpdate
  {
    /**
     * Record types, classes and the UPDATE opcode as written into the message; TSIG_FUDGE is the
     * clock skew in seconds allowed around the signing time.
     */
    private static final int TYPE_A = 1;
    private static final int TYPE_SOA = 6;
    private static final int TYPE_AAAA = 28;
    private static final int TYPE_TSIG = 250;
    private static final int CLASS_IN = 1;
    private static final int CLASS_ANY = 255;
    private static final int OPCODE_UPDATE = 5;
    private static final int TSIG_FUDGE = 300;
    private static final String HMAC_MD5 = "hmac-md5.sig-alg.reg.int.";
    /**
     * Names of the response codes by number, used only in error messages; higher codes are shown
     * as plain numbers.
     */
    private static final String[] RCODES = { "NOERROR", "FORMERR", "SERVFAIL", "NXDOMAIN", "NOTIMP", "REFUSED", "YXDOMAIN", "YXRRSET", "NXRRSET", "NOTAUTH", "NOTZONE" };
    
    private final String zone;
    /**
     * A random 16-bit ID from 0 to 65535, written into the header and the TSIG record and checked
     * against the answer.
     */
    private final int id = new SecureRandom().nextInt(0x10000);
    /**
     * The message in wire form: null until replaceAddress runs, then replaced by sign when the
     * message is signed.
     */
    private byte[] message;
    
    DnsUpdate(String zone)
    {
      this.zone = absolute(zone);
    }
    
    private static String absolute(String name)
    {
      return name.endsWith(".") ? name : name + ".";
    }
    
    /**
     * Zone section: the zone's SOA; update section: delete the host's records of the address type,
     * then add the new one.
     */
    void replaceAddress(String host, InetAddress address, int ttl) throws IOException
    {
      String name = host.endsWith(".") ? host : host + "." + zone;
      // IPv4 addresses give an A record with 4 data bytes; anything else gives AAAA with 16.
      int type = address instanceof Inet4Address ? TYPE_A : TYPE_AAAA;
      byte[] rdata = address.getAddress();
      
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // Header: the ID, then the flags word with the opcode in bits 11 to 14 (5 << 11 = 0x2800),
      // then the four section counts.
      writeShort(out, id);
      writeShort(out, OPCODE_UPDATE << 11);
      writeShort(out, 1); // Zone count
      writeShort(out, 0); // Prerequisites
      writeShort(out, 2); // Updates
      writeShort(out, 0); // Additional records
      
      // Zone section: the zone name with type SOA and class IN.
      writeName(out, zone);
      writeShort(out, TYPE_SOA);
      writeShort(out, CLASS_IN);
      
      // Class ANY, TTL 0 and no data make this entry delete every record of this type for the
      // name.
      writeName(out, name);
      writeShort(out, type);
      writeShort(out, CLASS_ANY);
      writeInt(out, 0);
      writeShort(out, 0);
      
      // The add entry: class IN, the configured TTL and the raw address bytes as data.
      writeName(out, name);
      writeShort(out, type);
      writeShort(out, CLASS_IN);
      writeInt(out, ttl);
      writeShort(out, rdata.length);
      out.write(rdata);
      
      message = out.toByteArray();
    }
    
    /**
     * Appends a TSIG record whose MAC covers the message and the TSIG variables (RFC 2845).
     */
    void sign(String keyName, String secret) throws Exception
    {
      // The key name is made absolute and lower-cased, and is written the same way into the MAC
      // input and into the record.
      String key = absolute(keyName).toLowerCase();
      // The signing time in whole seconds since the epoch.
      long timeSigned = System.currentTimeMillis() / 1000;
      
      // MAC input that follows the message: key name, class ANY, TTL 0, algorithm name, time,
      // fudge, error 0 and no other data.
      ByteArrayOutputStream variables = new ByteArrayOutputStream();
      writeName(variables, key);
      writeShort(variables, CLASS_ANY);
      writeInt(variables, 0);
      writeName(variables, HMAC_MD5);
      writeTime(variables, timeSigned);
      writeShort(variables, TSIG_FUDGE);
      writeShort(variables, 0); // Error
      writeShort(variables, 0); // Other data length
      
      Mac mac = Mac.getInstance("HmacMD5");
      // The secret is Base64 text with surrounding whitespace trimmed; invalid Base64 makes the
      // decoder throw IllegalArgumentException, which reaches callFupdateHost as a failure.
      mac.init(new SecretKeySpec(Base64.getDecoder().decode(secret.trim()), "HmacMD5"));
      // The MAC covers the message as built, whose additional count is still 0, before the TSIG
      // record is appended.
      mac.update(message);
      mac.update(variables.toByteArray());
      byte[] digest = mac.doFinal();
      
      // Record data: algorithm, time, fudge, MAC length and MAC, then the message ID, error 0 and
      // an other-data length of 0.
      ByteArrayOutputStream rdata = new ByteArrayOutputStream();
      writeName(rdata, HMAC_MD5);
      writeTime(rdata, timeSigned);
      writeShort(rdata, TSIG_FUDGE);
      writeShort(rdata, digest.length);
      rdata.write(digest);
      writeShort(rdata, id);
      writeShort(rdata, 0);
      writeShort(rdata, 0);
      
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      out.write(message);
      writeName(out, key);
      writeShort(out, TYPE_TSIG);
      writeShort(out, CLASS_ANY);
      writeInt(out, 0);
      writeShort(out, rdata.size());
      out.write(rdata.toByteArray());
      
      message = out.toByteArray();
      // Byte 11 is the low byte of the header's additional count, which was 0; setting it to 1
      // counts the appended TSIG record.
      message[11] = 1; // One additional record: the TSIG
    }
    
    /**
     * Sends the update and fails unless the server answers NOERROR.
     */
    void send(String server, int port, boolean tcp, int timeout) throws IOException
    {
      byte[] response;
      
      // Over TCP the message is prefixed with its length in two bytes, and the answer is framed
      // the same way.
      if (tcp)
      {
        Socket socket = new Socket();
        try
        {
          socket.connect(new InetSocketAddress(server, port), timeout);
          // The same millisecond timeout bounds the connect and every read.
          socket.setSoTimeout(timeout);
          
          OutputStream os = socket.getOutputStream();
          ByteArrayOutputStream framed = new ByteArrayOutputStream();
          writeShort(framed, message.length);
          framed.write(message);
          os.write(framed.toByteArray());
          os.flush();
          
          DataInputStream is = new DataInputStream(socket.getInputStream());
          // Reads the two-byte length and then exactly that many bytes; a shorter stream throws
          // EOFException.
          response = new byte[is.readUnsignedShort()];
          is.readFully(response);
        }
        finally
        {
          socket.close();
        }
      }
      else
      {
        DatagramSocket socket = new DatagramSocket();
        try
        {
          // Over UDP one datagram goes out and one answer of up to 4096 bytes is received; no
          // answer within the timeout ends in SocketTimeoutException.
          socket.setSoTimeout(timeout);
          socket.send(new DatagramPacket(message, message.length, InetAddress.getByName(server), port));
          
          DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
          socket.receive(packet);
          // The copy is cut to the received length.
          response = Arrays.copyOf(packet.getData(), packet.getLength());
        }
        finally
        {
          socket.close();
        }
      }
      
      // The answer must hold at least the 12-byte header, and its first two bytes must hold this
      // message's ID.
      if (response.length < 12 || ((response[0] & 0xff) << 8 | (response[1] & 0xff)) != id)
      {
        throw new IOException("Invalid response from DNS server " + server);
      }
      
      // The response code is the low four bits of byte 3.
      int rcode = response[3] & 0x0f;
      
      if (rcode != 0)
      {
        throw new IOException("DNS server " + server + " answered " + (rcode < RCODES.length ? RCODES[rcode] : String.valueOf(rcode)));
      }
    }
    
    private static void writeName(ByteArrayOutputStream out, String name) throws IOException
    {
      for (String label : name.split("\\."))
      {
        if (label.length() == 0)
        {
          continue;
        }
        
        byte[] bytes = label.getBytes("US-ASCII");
        
        // A label longer than 63 bytes doesn't fit the length byte's limit and fails the message.
        if (bytes.length > 63)
        {
          throw new IOException("DNS label too long: " + label);
        }
        
        out.write(bytes.length);
        out.write(bytes);
      }
      
      out.write(0);
    }
    
    private static void writeShort(ByteArrayOutputStream out, int value)
    {
      // Big-endian, high byte first; only the low 16 bits of the value are written.
      out.write((value >> 8) & 0xff);
      out.write(value & 0xff);
    }
    
    private static void writeInt(ByteArrayOutputStream out, int value)
    {
      // 32 bits, big-endian, written as two shorts.
      writeShort(out, (value >> 16) & 0xffff);
      writeShort(out, value & 0xffff);
    }
    
    private static void writeTime(ByteArrayOutputStream out, long seconds)
    {
      // A 48-bit time: the upper 16 bits, then the low 32.
      writeShort(out, (int) ((seconds >> 32) & 0xffff));
      writeInt(out, (int) seconds);
    }
  }
}
