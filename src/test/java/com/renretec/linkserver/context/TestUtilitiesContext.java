/*
 * Calls the selectionValues function on a UtilitiesContext root, using the root's functions
 * variable as the source table, the row number as the value and the name field as the description.
 * It then checks that more than ten entries come back and that the entry described as
 * selectionValues carries a positive value.
 */
package com.renretec.linkserver.context;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.tests.ContextTestCase;

public class TestUtilitiesContext extends ContextTestCase
{
  public void testSelectionValuesFunction() throws Exception
  {
    ServerContextManager cm = setUpContextManager(new UtilitiesContext());
    
    String tableExp = "{.:functions}";
    String valueExp = "{#row}";
    DataTable res = cm.getRoot().callFunction("selectionValues", Server.getCallerController(), new Object[] {tableExp, valueExp, "{name}" });
    
    assertTrue(res.getRecordCount() > 10);
    
    DataRecord selectionValuesRec = res.select("description", "selectionValues");
    assertNotNull(selectionValuesRec);
    // The value is the row expression's result read back as text, so it must parse as an integer.
    assertTrue(Integer.parseInt(selectionValuesRec.getString("value")) > 0);
  }
}
