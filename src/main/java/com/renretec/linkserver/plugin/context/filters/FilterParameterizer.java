/*
 * Collects the field names of the event definitions selected by each rule's mask and event name,
 * then appends to the filter's additional visible fields those not yet listed. It reads two of the
 * filter's variables and writes one of them back, all with the given caller.
 */
package com.renretec.linkserver.plugin.context.filters;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Offers the data fields of the events a filter selects as its additional visible fields: every
 * field of those events' formats that the filter does not list yet is added, hidden, so it can be
 * switched on in the filter's settings. Fields already listed keep their visibility.
 */
public class FilterParameterizer
{
  public static void parameterize(EventFilterContext filterContext, CallerController caller) throws ContextException
  {
    // Insertion-ordered, so a field shared by several events is listed once, in the order it was
    // first met.
    Set<String> eventFields = new LinkedHashSet<String>();
    
    for (DataRecord rule : filterContext.getVariable(EventFilterContext.V_RULES, caller))
    {
      String mask = rule.getString(EventFilterContext.VF_RULES_MASK);
      String event = rule.getString(EventFilterContext.VF_RULES_EVENT);
      
      if (mask == null || mask.length() == 0)
      {
        continue;
      }
      
      for (Context<?> con : ContextUtils.expandMaskToContexts(mask, filterContext.getContextManager(), caller))
      {
        for (EventDefinition ed : con.getEventDefinitions(caller))
        {
          // Skips events without a format and events of another name. A null or "*" event name
          // matches every event.
          if (ed.getFormat() == null || !(event == null || "*".equals(event) || event.equals(ed.getName())))
          {
            continue;
          }
          
          for (FieldFormat ff : ed.getFormat())
          {
            eventFields.add(ff.getName());
          }
        }
      }
    }
    
    DataTable fields = filterContext.getVariable(EventFilterContext.V_ADDITIONAL_VISIBLE_FIELDS, caller);
    
    Set<String> listed = new LinkedHashSet<String>();
    for (DataRecord rec : fields)
    {
      listed.add(rec.getString(EventFilterContext.VF_ADDITIONAL_FIELD));
    }
    
    // Example: the rules select one event whose format has "value" and "unit", and "unit" is
    // already listed as visible. Then "value" is appended hidden and "unit" stays as it was.
    // Listed fields that no event offers are kept.
    boolean changed = false;
    for (String each : eventFields)
    {
      if (!listed.contains(each))
      {
        DataRecord rec = fields.addRecord();
        rec.setValue(EventFilterContext.VF_ADDITIONAL_FIELD, each);
        rec.setValue(EventFilterContext.VF_ADDITIONAL_VISIBLE, false);
        changed = true;
      }
    }
    
    // Written back only when a field was added, so a run that finds nothing new changes nothing.
    if (changed)
    {
      Log.CONTEXT.debug("Event fields offered by filter " + filterContext.getPath() + ": " + eventFields);
      filterContext.setVariable(EventFilterContext.V_ADDITIONAL_VISIBLE_FIELDS, caller, fields);
    }
  }
}
