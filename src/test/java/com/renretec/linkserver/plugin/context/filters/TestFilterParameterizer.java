/*
 * Creates an event filter for the admin with a rule selecting the administration context's
 * configurationChanged event and one listed field, device, marked visible. It then lets the
 * parameterizer fill in the rest. The resulting list must keep device first and visible and add
 * the event's own fields after it, hidden. The filter is deleted in the finally block.
 */
package com.renretec.linkserver.plugin.context.filters;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.event.EventFilter;
import com.renretec.aggregate.common.event.EventFilterRule;
import com.renretec.linkserver.tests.ServerTestCase;

/**
 * A filter is offered the data fields of the events its rules select, hidden, and keeps the
 * visibility of the fields it lists already.
 */
public class TestFilterParameterizer extends ServerTestCase
{
  public TestFilterParameterizer()
  {
    super(SetupType.NORMAL);
  }
  
  public void testEventFieldsOffered() throws Exception
  {
    EventFilterManager manager = EventFilterManager.get();
    EventFilterContext filter = manager.create("admin", new EventFilter("changedConfigurations", "Changed configurations"));
    try
    {
      manager.addRule(filter, new EventFilterRule("Changes", "administration", "configurationChanged"));
      DataTable fields = new DataTable(EventFilterContext.VFT_ADDITIONAL_VISIBLE_FIELDS);
      fields.addRecord().addString("device").addBoolean(true);
      filter.setVariable(EventFilterContext.V_ADDITIONAL_VISIBLE_FIELDS, getCaller(), fields);
      
      // Works on the filter in place; the field list is read back from its variable afterwards.
      FilterParameterizer.parameterize(filter, getCaller());
      
      StringBuilder listed = new StringBuilder();
      for (DataRecord rec : filter.getVariable(EventFilterContext.V_ADDITIONAL_VISIBLE_FIELDS, getCaller()))
      {
        listed.append(rec.getString(EventFilterContext.VF_ADDITIONAL_FIELD)).append('=').append(rec.getBoolean(EventFilterContext.VF_ADDITIONAL_VISIBLE)).append(' ');
      }
      // Each record appends name=visibility and a space, hence the trailing space: first the field
      // listed beforehand, then the event's fields in order.
      assertEquals("device=true configurationType=false configurationLabel=false configurationChangedDiff=false ", listed.toString());
    }
    finally
    {
      manager.delete("admin", "changedConfigurations");
    }
  }
}
