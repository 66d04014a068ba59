/*
 * Creates a common table under the admin user's common data, gives it two fields and one record,
 * then replaces the field list and checks the value table. The value must take the new fields, and
 * a field that is kept must keep its data. It then resolves "common.<table>" through the context
 * manager, once as admin and once as the test caller, and only admin gets the same context back.
 * The table is deleted in the finally block, so a failed assertion leaves no table for the next
 * run.
 */
package com.renretec.linkserver.commondata;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.tests.ServerTestCase;
import com.renretec.linkserver.user.UserContext;

/**
 * A user's common table: records follow its fields, and the root "common" aggregation reaches the
 * caller's own tables by name.
 */
public class TestCommonData extends ServerTestCase
{
  private static final String TABLE = "cities";
  
  public TestCommonData()
  {
    super(SetupType.NORMAL);
  }
  
  public void testRecordsFollowFieldsAndAggregationReachesOwnTable() throws Exception
  {
    Context common = getServerContext(ContextUtils.commonDataContextPath("admin"));
    common.callFunction("create", getCaller(), TABLE, "Cities");
    try
    {
      Context table = getServerContext(ContextUtils.commonTableContextPath("admin", TABLE));
      DataTable fields = new DataTable(CommonTableContext.VFT_FIELDS);
      fields.addRecord("city", "S", "City");
      fields.addRecord("count", "I", "Count");
      table.setVariable("fields", getCaller(), fields);
      // Read after the fields are set, so the record added next fills the city and count fields
      // just defined.
      DataTable value = table.getVariable("value", getCaller());
      value.addRecord("Paris", 3);
      table.setVariable("value", getCaller(), value);
      
      // "count" goes, "country" comes: the kept field keeps its value
      fields = new DataTable(CommonTableContext.VFT_FIELDS);
      fields.addRecord("country", "S", "Country");
      fields.addRecord("city", "S", "City");
      table.setVariable("fields", getCaller(), fields);
      value = table.getVariable("value", getCaller());
      // After the change there are two fields, country and city. Count is gone, and the Paris
      // record is still found under city.
      assertEquals(2, value.getFieldCount());
      assertEquals("Paris", value.rec().getString("city"));
      
      CallerController admin = ((UserContext) getServerContext(ContextUtils.userContextPath("admin"))).getCallerController();
      assertSame(table, Server.getContextManager().get("common." + TABLE, admin));
      // The same name resolves to nothing for the test caller, which is not admin's caller
      // controller.
      assertNull(Server.getContextManager().get("common." + TABLE, getCaller()));
    }
    finally
    {
      common.callFunction("delete", getCaller(), TABLE);
    }
  }
}
