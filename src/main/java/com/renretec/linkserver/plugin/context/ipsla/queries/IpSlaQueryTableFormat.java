/*
 * Base format of query results whose rows are IP SLA tests. Its constructor always puts the device
 * and test index fields first, and subclasses append their own fields after them.
 */
package com.renretec.linkserver.plugin.context.ipsla.queries;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.plugin.context.ipsla.Lres;

/**
 * Format of query results whose rows are IP SLA tests: each row starts with the test's device (a context) and
 * the test's index on that device, the pair that identifies the test. The fields of the test's data follow.
 */
public class IpSlaQueryTableFormat extends TableFormat
{
  public static final String FIELD_DEVICE = "device";
  public static final String FIELD_TEST_INDEX = "testIndex";
  
  public IpSlaQueryTableFormat()
  {
    super();
    // The device column holds a context path as a string, shown with the context editor.
    addField(FieldFormat.create(FIELD_DEVICE, FieldFormat.STRING_FIELD, Cres.get().getString("device")).setEditor("context"));
    addField(FieldFormat.create(FIELD_TEST_INDEX, FieldFormat.STRING_FIELD, Lres.get().getString("testIndex")));
  }
}
