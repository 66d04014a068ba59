/*
 * Calls RootContext's handler methods directly: it reads the version variable, logs a fresh caller
 * in and out, and registers a user. Only the version test checks a value; the others pass if no
 * ContextException is thrown.
 */
package com.renretec.linkserver.context;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.DefaultCallerController;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.tests.ServerTestCase;

public class TestRootContext extends ServerTestCase {

	public TestRootContext() throws Exception {
		super(SetupType.NORMAL);
	}

	public void testGetVversion() throws Exception {
		CallerController cc = Server.getCallerController();

		RootContext rc = (RootContext) Server.getContextManager().getRoot();
		VariableDefinition def = rc.getVariableDefinition("version");
		assertNotNull(def);
		DataTable res = rc.getVversion(def, cc, null);
		// The fixed string must equal the version that the server reports.
		assertEquals("5.01.00", res.rec().getString("version"));
	}

	public void testCallFlogin() throws Exception {
		// A new caller with its own ServerCallerData is logged out first, so login starts from the
		// logged-out state.
		CallerController cc = new DefaultCallerController(new ServerCallerData());
		cc.logout();
		RootContext rc = (RootContext) Server.getContextManager().getRoot();
		FunctionDefinition def = rc.getFunctionDefinition("login");
		assertNotNull(def);
		// The input row is built in the field order of the login function's input format by
		// appending two strings.
		rc.callFlogin(def, cc, null, new DataTable(new DataRecord(def.getInputFormat()).addString("admin").addString("admin")));
	}

	public void testCallFlogout() throws Exception {
		CallerController cc = new DefaultCallerController(new ServerCallerData());
		cc.logout();
		RootContext rc = (RootContext) Server.getContextManager().getRoot();
		FunctionDefinition def = rc.getFunctionDefinition("login");

		rc.callFlogin(def, cc, null, new DataTable(new DataRecord(def.getInputFormat()).addString("admin").addString("admin")));
		
		def = rc.getFunctionDefinition("logout");
		// Logs out the same caller that the login above authenticated, passing an empty table as
		// input.
		rc.callFlogout(def, cc, null, new DataTable());
	}
	
	public void testCallFregister() throws ContextException {
		CallerController cc = new DefaultCallerController(new ServerCallerData());
		RootContext rc = (RootContext) Server.getContextManager().getRoot();
		FunctionDefinition def = rc.getFunctionDefinition("register");
		// The three values fill the register function's input format by position.
		DataTable parameters = new DataTable(def.getInputFormat(), new Object[] { "register_user_test", "test", "test" });
		rc.callFregister(def, cc, null, parameters);
	}
}
