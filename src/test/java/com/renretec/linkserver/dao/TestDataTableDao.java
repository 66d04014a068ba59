/*
 * Round-trips a two-field table through PropertyDao and expects the loaded table to equal the
 * saved one.
 */
package com.renretec.linkserver.dao;

import com.renretec.aggregate.common.context.EntityReference;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.tests.ServerTestCase;

public class TestDataTableDao extends ServerTestCase
{
    public TestDataTableDao()
            throws Exception
    {
        super(ServerTestCase.SetupType.MINIMAL);
    }

    public void testDataTableStorage()
            throws Exception {
        TableFormat format = new TableFormat(5, 10);
        format.addField("<str><S><A=string>");
        format.addField("<int><I><A=123>");
        DataTable data = new DataTable(format, true);

        EntityReference ref = new EntityReference("test_context", "test_entity");
        Server.getDaoFactory().getPropertyDao().saveDataTable(ref, data);
        DataTable newData = Server.getDaoFactory().getPropertyDao().getDataTable(ref);
        // With batch loading on, getDataTable returns the very instance saveDataTable cached, so
        // this compares the table with itself.
        assertEquals(data, newData);
    }
}
