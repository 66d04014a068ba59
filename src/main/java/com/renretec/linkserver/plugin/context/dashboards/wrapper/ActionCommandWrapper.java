/*
 * Registry and base type for wrappers that turn a dashboard element's stored parameters into a
 * ready action command. A static block fills a shared map, keyed by command type string, once with
 * one instance per supported type. A caller looks up a wrapper with getWrapper, reads the
 * parameter table format it accepts through getFormat, and calls prepareCommand to build the
 * command.
 */
package com.renretec.linkserver.plugin.context.dashboards.wrapper;

import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.util.WindowLocation;

import java.util.Hashtable;
import java.util.Map;

public abstract class ActionCommandWrapper<T extends GenericActionCommand>
{
  /**
   * Hashtable gives synchronized access. The raw value type lets one map hold wrappers for
   * different command classes.
   */
  private static Map<String, ActionCommandWrapper> WRAPPERS = new Hashtable<>();
  
  static
  {
    WRAPPERS.put("launchWidget", new LaunchWidgetWrapper());
    WRAPPERS.put("showEventLog", new ShowEventLogWrapper());
    WRAPPERS.put("showSystemTree", new ShowSystemTreeWrapper());
    WRAPPERS.put("editData", new EditDataWrapper());
    WRAPPERS.put("editProperties", new EditPropertiesWrapper());
    WRAPPERS.put("showReport", new ShowReportWrapper());
  }
  
  /**
   * Returns null for a type with no entry, so callers must check before calling prepareCommand.
   */
  public static ActionCommandWrapper getWrapper(String type)
  {
    return WRAPPERS.get(type);
  }
  
  private final TableFormat format;
  
  public ActionCommandWrapper(TableFormat format)
  {
    this.format = format;
  }
  
  /**
   * In the shown subclasses, a null return means the command could not be built, and some
   * arguments are ignored.
   */
  public abstract T prepareCommand(String title, WindowLocation location, DataTable parameters, Context defaultContext, CallerController caller, DataTable openDashboardActionInput) throws ContextException;

  public TableFormat getFormat()
  {
    return format;
  }
}
