/*
 * Works on a user's filters through the filters context found at that user's path. create calls
 * that context's "create" function with an info record in EventFilterContext.FORMAT, then fetches
 * the child by name. addRule and the two visible-field setters then fill the returned filter's
 * variables. Every call runs with the server's caller controller, and create has to come first
 * because the other methods need the EventFilterContext it returns.
 */
package com.renretec.linkserver.plugin.context.filters;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.event.EventFilter;
import com.renretec.aggregate.common.event.EventFilterRule;
import com.renretec.aggregate.common.event.PrimaryVisibleFields;
import com.renretec.linkserver.Server;

import java.util.Map;

/**
 * Creates event filters of a user (through the "create" function of the user's filters context)
 * and fills in their rules and visible fields.
 */
public class EventFilterManager
{
  /**
   * Holds no state; get always returns this one instance.
   */
  private static final EventFilterManager INSTANCE = new EventFilterManager();
  
  private EventFilterManager()
  {
  }
  
  public static EventFilterManager get()
  {
    return INSTANCE;
  }
  
  public boolean exists(String username, String filter)
  {
    // True when a context exists at that user's path for the filter name.
    return Server.getContextManager().get(ContextUtils.eventFilterContextPath(username, filter), Server.getCallerController()) != null;
  }
  
  /**
   * A new filter, without rules, named and described as the given one.
   */
  public EventFilterContext create(String username, EventFilter filter) throws ContextException
  {
    // A user without a filters context gets a ContextException naming the missing path.
    EventFiltersContext filtersContext = getEventFiltersContext(username);
    if (filtersContext == null)
    {
      throw new ContextException(Cres.get().getString("conNotAvail") + ContextUtils.eventFiltersContextPath(username));
    }
    
    DataTable info = new DataTable(EventFilterContext.FORMAT);
    DataRecord rec = info.addRecord();
    rec.setValue(EventFilterContext.FIELD_NAME, filter.getName());
    rec.setValue(EventFilterContext.FIELD_DESCRIPTION, filter.getDescription());
    
    // The new child takes its name from the info record, so it is looked up below under the same
    // filter name.
    filtersContext.callFunction("create", Server.getCallerController(), info);
    
    return (EventFilterContext) filtersContext.getChild(filter.getName(), Server.getCallerController());
  }
  
  public void delete(String username, String filter) throws ContextException
  {
    getEventFiltersContext(username).callFunction("delete", Server.getCallerController(), new Object[] { filter });
  }
  
  public EventFiltersContext getEventFiltersContext(String username)
  {
    // Null when no context is at the path. A context of another type there makes the cast throw
    // ClassCastException.
    return (EventFiltersContext) Server.getContextManager().get(ContextUtils.eventFiltersContextPath(username), Server.getCallerController());
  }
  
  /**
   * Appends the rule to the filter's rules.
   */
  public void addRule(EventFilterContext filterContext, EventFilterRule rule) throws ContextException
  {
    // Rules are appended without checking whether an identical rule is already in the table.
    DataRecord rec = new DataRecord(EventFilterContext.VFT_RULES);
    rec.setValue(EventFilterContext.VF_RULES_MASK, rule.getMask());
    rec.setValue(EventFilterContext.VF_RULES_EVENT, rule.getEvent());
    rec.setValue(EventFilterContext.VF_RULES_LEVEL, rule.getLevel());
    filterContext.addVariableRecord(EventFilterContext.V_RULES, Server.getCallerController(), rec);
  }
  
  public void setPrimaryVisibleFields(EventFilterContext filterContext, PrimaryVisibleFields fields) throws ContextException
  {
    // Replaces the whole value with one record, so every flag is written, not only the changed
    // ones.
    DataTable value = new DataTable(EventFilterContext.VFT_PRIMARY_VISIBLE_FIELDS);
    DataRecord rec = value.addRecord();
    rec.setValue(EventFilterContext.VF_PRIMARY_CONTEXT, fields.isContext());
    rec.setValue(EventFilterContext.VF_PRIMARY_EVENT, fields.isEvent());
    rec.setValue(EventFilterContext.VF_PRIMARY_DATA, fields.isData());
    rec.setValue(EventFilterContext.VF_PRIMARY_LEVEL, fields.isLevel());
    rec.setValue(EventFilterContext.VF_PRIMARY_ACKNOWLEDGEMENTS, fields.isAcknowledgements());
    filterContext.setVariable(EventFilterContext.V_PRIMARY_VISIBLE_FIELDS, Server.getCallerController(), value);
  }
  
  /**
   * Replaces the filter's visible data fields: the event data fields by name, each shown or not,
   * in the map's order.
   */
  public void setAdditionalVisibleFields(EventFilterContext filterContext, Map<String, Boolean> fields) throws ContextException
  {
    // An empty map writes an empty table and so clears the list. A later FilterParameterizer run
    // lists the event fields again, this time hidden.
    DataTable value = new DataTable(EventFilterContext.VFT_ADDITIONAL_VISIBLE_FIELDS);
    for (Map.Entry<String, Boolean> field : fields.entrySet())
    {
      DataRecord rec = value.addRecord();
      rec.setValue(EventFilterContext.VF_ADDITIONAL_FIELD, field.getKey());
      rec.setValue(EventFilterContext.VF_ADDITIONAL_VISIBLE, field.getValue());
    }
    filterContext.setVariable(EventFilterContext.V_ADDITIONAL_VISIBLE_FIELDS, Server.getCallerController(), value);
  }
}
