/*
 * Checks that the users context's "list" function, called directly with an empty parameter table,
 * returns at least one record.
 */
package com.renretec.linkserver.user;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.tests.ServerTestCase;

public class TestUsersContext extends ServerTestCase {
    private UsersContext con = null;
    private CallerController caller = Server.getCallerController();
    
    public TestUsersContext() throws Exception {
        super(SetupType.NORMAL);
    }
    
    @Override
    protected void setUp() throws Exception {
        super.setUp();
        // A fresh reference is fetched before each test with the server caller, and the cast
        // requires "users" to resolve to a UsersContext.
        con = (UsersContext) Server.getContextManager().get("users", caller);
    }
    
    @Override
    protected void tearDown() throws Exception {
        // Clearing the reference keeps one test's context from carrying into the next.
        con = null;
        super.tearDown();
    }
    
    public void testCallFlist() throws ContextException {
        FunctionDefinition def = con.getFunctionDefinition("list");
        DataTable parameters = new DataTable();
        DataTable res = con.callFlist(def, caller, null, parameters);
        // Only a non-empty result is checked, not the content of the rows.
        assertTrue(res.getRecordCount() > 0);
    }
}
