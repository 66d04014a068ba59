/*
 * Static helpers for server contexts: reading a variable's history from persisted change events,
 * creating paired user and group aggregation contexts, and bringing a context's variable, function
 * and event definitions in line with a new list. The three update methods work within one base
 * group. They remove definitions that changed, and also those missing from the new list unless the
 * update is partial, then add the new ones. They return only the definitions actually added. Where
 * the base groups of a definition pair disagree, an error info event is fired and the existing
 * definition is kept. Function updates also keep a matching call action, and event updates carry
 * over registered listeners.
 */
package com.renretec.linkserver.context;

import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.EntityList;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.data.PersistentEvent;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.encoding.ClassicEncodingSettings;
import com.renretec.aggregate.common.event.ContextEventListener;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.action.CallFunctionAction;
import com.renretec.linkserver.action.ServerActionDefinition;
import com.renretec.linkserver.dao.DaoException;
import com.renretec.linkserver.event.EventHelper;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;

public class ServerContextUtils
{
  /**
   * Offset for the groups container's index: for index 50 the groups context gets 50 + (-10000) =
   * -9950.
   */
  public static final int GROUPS_INDEX_DELTA = -10000;
  
  public static Map<Date, DataTable> getVariableHistory(CallerController caller, String context, String variable, Date fromDate, Date toDate, Integer maxResults, boolean sortAscending) throws DaoException, ContextException, DataTableException
  {
    // Only "change" events of the given variable are queried.
    
    EntityList entities = new EntityList(context, "change");
    // Limits the query to change events whose persisted "variable" field equals the requested
    // name.
    Criterion variableCriterion = Restrictions.eq(PersistentEvent.createPersistentFieldName("variable"), variable);
    
    // Events are ordered by creation time, ascending or descending as requested, within the date
    // range and result limit.
    List<Event> rawEvents = Server.getDaoFactory().getEventDao().getEvents(caller, entities, null, fromDate, toDate, maxResults, "creationtime", sortAscending, variableCriterion);
    
    // Insertion order keeps the query's ordering; two events with the same creation time leave
    // only the later one in the map.
    Map<Date, DataTable> history = new LinkedHashMap<Date, DataTable>();
    Context con = Server.getContextManager().get(context, caller);
    // The variable's current format is used for events that carry no embedded value table.
    VariableDefinition vd = (con != null ? con.getVariableDefinition(variable, caller) : null);
    TableFormat currentFormat = (vd != null ? vd.getFormat() : null);
    
    for (Event ev : rawEvents)
    {
      // An event with no records, or with a null "value" field, falls through to the format-based
      // decoding below.
      DataTable data = (ev.getData().getRecordCount() > 0 ? ev.getData().rec().getDataTable("value") : null);
      if (data == null)
      {
        // The format check comes before the empty-record check, so an event with no records still
        // throws if no format is available.
        if (currentFormat == null)
          throw new ContextException("Format not available for: " + (vd != null ? vd.toDetailedString() : variable) + " (" + ev.toString() + ")");
        if (ev.getData().getRecordCount() == 0)
          continue;
        
        // Older events store the value as an encoded string in "data"; it is parsed with today's
        // format, not the one in use when the event was recorded.
        data = new DataTable(currentFormat, ev.getData().rec().getString("data"), new ClassicEncodingSettings(false));
      }
      history.put(ev.getCreationtime(), data);
    }
    
    return history;
  }
  
  public static void createAggregationContexts(Context context, String containerName, String containerDescription, int index, String iconId, String helpId, String groupContainerDescription, String... additionalChildren)
  {
    // The user container pattern is built with "%" in the user position of the path.
    String containerPattern = ContextUtils.createName("users", "%", containerName);
    StandardAggregationContext aggregationContext = new StandardAggregationContext(containerName, containerDescription, containerPattern, iconId, helpId, additionalChildren);
    
    aggregationContext.setIndex(index);
    context.addChild(aggregationContext);
    
    String groupContainerPattern = ContextUtils.groupsContextPath("%", containerName);
    // The groups aggregation context always uses the "st_groups" icon and the "ls_conref_groups"
    // help id.
    AggregationContext groupAggregationContext = new AggregationContext(ContextUtils.groupsContextName(containerName), 
        groupContainerDescription, groupContainerPattern, "st_groups", "ls_conref_groups");
    
    groupAggregationContext.setIndex(index + GROUPS_INDEX_DELTA);
    context.addChild(groupAggregationContext);
  }
  
  public static List<VariableDefinition> updateVariableDefinitions(Context<? extends Context> target, List<VariableDefinition> definitions, String baseGroup, boolean partial) throws ContextException
  {
    List<VariableDefinition> added = new LinkedList<VariableDefinition>();
    // First pass: an existing definition that differs from the incoming one is removed, unless the
    // existing one's base group differs from baseGroup, in which case it is kept and an error
    // event fired. Missing or identical definitions are left alone.
    for (VariableDefinition vd : definitions)
    {
      VariableDefinition existing = target.getVariableDefinition(vd.getName());
      if (existing == null || Util.equals(vd, existing))
        continue;
      if (!Util.equals(ContextUtils.getBaseGroup(existing.getGroup()), ContextUtils.getBaseGroup(baseGroup)))
      {
        EventHelper.fireInfoEvent(target, EventLevel.ERROR, "Illegal variable definition: " + vd.getName());
        continue;
      }
      target.removeVariableDefinition(vd.getName());
    }
    
    if (!partial)
    {
      // Non-partial updates also remove every definition in baseGroup whose name is absent from
      // the incoming list.
      for (VariableDefinition vd : target.getVariableDefinitions(target.getContextManager().getCallerController(), baseGroup))
      {
        boolean found = false;
        for (VariableDefinition def : definitions)
          if (def.getName().equals(vd.getName()))
            found = true;
        if (!found)
          target.removeVariableDefinition(vd.getName());
      }
    }
    // Only names now free are added, so identical definitions and protected conflicting ones are
    // not returned. Example: existing a (same), b (changed), c; incoming a, b, d, non-partial: b
    // and c are removed, then b and d are added and returned.
    for (VariableDefinition vd : definitions)
    {
      if (target.getVariableDefinition(vd.getName()) == null)
      {
        target.addVariableDefinition(vd);
        added.add(vd);
      }
    }
    return added;
  }
  
  public static List<FunctionDefinition> updateFunctionDefinitions(Context<? extends Context> target, Map<FunctionDefinition, Boolean> definitions, String baseGroup, boolean partial) throws ContextException
  {
    List<FunctionDefinition> added = new LinkedList<FunctionDefinition>();
    
    // Collecting all functions that are going to be removed from the context.
    
    l1:
    for (FunctionDefinition existing : target.getFunctionDefinitions(target.getContextManager().getCallerController(), baseGroup))
    {
      boolean found = false;
      for (Map.Entry<FunctionDefinition, Boolean> entry : definitions.entrySet())
      {
        FunctionDefinition def = entry.getKey();
        if (def.getName().equals(existing.getName()))
        {
          if (!Util.equals(ContextUtils.getBaseGroup(def.getGroup()), ContextUtils.getBaseGroup(baseGroup)))
          {
            EventHelper.fireInfoEvent(target, EventLevel.ERROR, "Illegal function definition: " + def.getName());
            continue l1;
          }
          found = true;
        }
      }
      
      // Functions missing from the new definitions are removed, unless the update is partial.
      
      if (!found && !partial)
      {
        target.removeFunctionDefinition(existing.getName());
        // The action named after the removed function is removed with it.
        ActionDefinition ad = target.getActionDefinition(existing.getName());
        if (ad != null)
          target.removeActionDefinition(existing.getName());
      }
    }
    
    // Now adding or replacing functions as we know who stays and who goes.
    
    for (Map.Entry<FunctionDefinition, Boolean> entry : definitions.entrySet())
    {
      // The map value decides whether the function's action is maintained as well.
      if (updateFunctionAndAction(target, entry.getKey(), entry.getValue()))
        added.add(entry.getKey());
    }
    
    return added;
  }
  
  /**
   * Returns false when an identical definition already exists. Otherwise it replaces or adds the
   * function and returns true. When processAction is set, it also drops the old action and creates
   * a new one.
   */
  private static boolean updateFunctionAndAction(Context target, FunctionDefinition fd, boolean processAction)
  {
    FunctionDefinition existing = target.getFunctionDefinition(fd.getName());
    if (existing != null)
    {
      if (Util.equals(fd, existing))
        return false;
      target.removeFunctionDefinition(fd.getName());
      
      if (processAction)
      {
        ActionDefinition existingAction = target.getActionDefinition(fd.getName());
        if (existingAction != null)
          target.removeActionDefinition(fd.getName());
      }
    }
    target.addFunctionDefinition(fd);
    
    // Functions without a description get no action, even when actions are processed.
    if (processAction && fd.getDescription() != null)
    {
      ServerActionDefinition ad = createAction(target, fd);
      if (ad != null)
      {
        // The action takes over the function's permissions.
        ad.setPermissions(fd.getPermissions());
        target.addActionDefinition(ad);
      }
    }
    
    return true;
  }
  
  private static ServerActionDefinition createAction(Context context, FunctionDefinition fd)
  {
    // The action shares the function's name and calls that function on the same context;
    // confirmation, a parameters dialog and the result are all shown.
    CallFunctionAction ad = new CallFunctionAction(fd.getName(), fd.getDescription(), context, fd.getName());
    ad.setNeedConfirmation(true);
    ad.setShowParamsDialog(true);
    ad.setShowResult(true);
    ad.setIcon(fd.getIconId());
    // The action's group is the visual group derived from the function's group.
    ad.setGroup(ContextUtils.getVisualGroup(fd.getGroup()));
    ad.setHelp(fd.getHelp());
    
    return ad;
  }
  
  public static List<EventDefinition> updateEventDefinitions(Context<? extends Context> target, List<EventDefinition> definitions, String baseGroup, boolean partial) throws ContextException
  {
    List<EventDefinition> added = new LinkedList<EventDefinition>();
    
    l1:
    for (EventDefinition existing : target.getEventDefinitions(target.getContextManager().getCallerController(), baseGroup))
    {
      boolean found = false;
      for (EventDefinition def : definitions)
      {
        if (def.getName().equals(existing.getName()))
        {
          if (!Util.equals(ContextUtils.getBaseGroup(existing.getGroup()), ContextUtils.getBaseGroup(baseGroup)))
          {
            EventHelper.fireInfoEvent(target, EventLevel.ERROR, "Illegal event definition: " + def.getName());
            continue l1;
          }
          found = true;
        }
      }
      if (!found && !partial)
        target.removeEventDefinition(existing.getName());
    }
    for (EventDefinition ed : definitions)
    {
      if (updateContextEvent(target, ed))
        added.add(ed);
    }
    return added;
  }
  
  /**
   * Returns false for an identical existing definition; otherwise it swaps in the new definition
   * and keeps the existing listeners.
   */
  private static boolean updateContextEvent(Context target, EventDefinition ed)
  {
    EventDefinition existing = target.getEventDefinition(ed.getName());
    Set<ContextEventListener> listeners = null;
    if (existing != null)
    {
      if (Util.equals(ed, existing))
        return false;
      // Listeners are copied before the definition is removed, so they can be registered again on
      // the replacement.
      listeners = new LinkedHashSet<ContextEventListener>(target.getEventData(ed.getName()).getListeners());
      target.removeEventDefinition(ed.getName());
    }
    target.addEventDefinition(ed);
    if (listeners != null)
      for (ContextEventListener listener : listeners)
        target.addEventListener(ed.getName(), listener);
    
    return true;
  }
}
