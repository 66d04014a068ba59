/*
 * Builds a four-level context tree (root, users, admin, dev1) from one test context type that
 * defines a label variable, a sum function and an alarm event. The tests check path lookup,
 * reflective accessors, function calls, event delivery and permission checks. A fresh tree and
 * manager are made before each test, so values written by one test never reach another.
 */
package com.renretec.aggregate.common.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.event.ContextEventListener;
import com.renretec.aggregate.common.event.EventHandlingException;
import com.renretec.aggregate.common.security.Permissions;
import com.renretec.aggregate.common.security.ServerPermissionChecker;

public class TestContexts
{
	private static final TableFormat LABEL_FORMAT = new TableFormat(1, 1, "<label><S>");
	/**
	 * Function input of two integer fields, first and second, read by name in callFsum.
	 */
	private static final TableFormat SUM_INPUT = new TableFormat(1, 1, "<first><I>").addField("<second><I>");
	private static final TableFormat SUM_OUTPUT = new TableFormat(1, 1, "<sum><I>");
	
	public static class TestContext extends AbstractContext<Context>
	{
		private DataTable label = new DataTable(LABEL_FORMAT, "initial");
		
		public TestContext(String name)
		{
			super(name);
		}
		
		@Override
		public void setupMyself() throws ContextException
		{
			super.setupMyself();
			VariableDefinition vd = new VariableDefinition("label", LABEL_FORMAT, true, true);
			// Writing label requires manager permissions, while no extra requirement is set for
			// reading it; the permission test depends on this split.
			vd.setWritePermissions(new Permissions("manager"));
			addVariableDefinition(vd);
			addFunctionDefinition(new FunctionDefinition("sum", SUM_INPUT, SUM_OUTPUT));
			addEventDefinition(new EventDefinition("alarm", LABEL_FORMAT));
		}
		
		public DataTable getVlabel(VariableDefinition def, CallerController caller, RequestController request)
		{
			return label;
		}
		
		/**
		 * Stores the value upper-cased, so a test that reads back CHANGED knows the write went
		 * through this accessor.
		 */
		public void setVlabel(VariableDefinition def, CallerController caller, RequestController request, DataTable value)
		{
			label = new DataTable(LABEL_FORMAT, value.rec().getString("label").toUpperCase());
		}
		
		public DataTable callFsum(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters)
		{
			// The (Object) cast keeps the sum a single record value. An int second argument picks
			// the constructor taking a record count, as new DataTable(FORMAT, 1) in TestDataTable
			// shows, so 2 + 3 would give five default records instead of one holding 5.
			return new DataTable(SUM_OUTPUT, (Object) (parameters.rec().getInt("first") + parameters.rec().getInt("second")));
		}
	}
	
	private TestContext root;
	private TestContext device;
	private DefaultContextManager<Context> manager;
	
	@Before
	public void setUp()
	{
		// The root's empty name is left out of paths, so dev1's path starts at users.
		root = new TestContext("");
		TestContext users = new TestContext("users");
		TestContext admin = new TestContext("admin");
		device = new TestContext("dev1");
		root.addChild(users);
		users.addChild(admin);
		admin.addChild(device);
		for (TestContext context : new TestContext[] { root, users, admin, device })
		{
			context.setPermissionChecker(new ServerPermissionChecker());
		}
		manager = new DefaultContextManager<Context>(root, false);
	}
	
	@Test
	public void testPathResolution()
	{
		// Lookups by the same path from the manager and from the root reach the same object; an
		// unknown path gives null, not an exception.
		assertEquals("users.admin.dev1", device.getPath());
		assertSame(device, manager.get("users.admin.dev1"));
		assertSame(device, root.get("users.admin.dev1", null));
		assertNull(manager.get("users.nobody"));
	}
	
	@Test
	public void testVariableThroughReflectionNamedAccessors() throws ContextException
	{
		assertEquals("initial", device.getVariable("label").rec().getString("label"));
		device.setVariable("label", "changed");
		assertEquals("CHANGED", device.getVariable("label").rec().getString("label"));
	}
	
	@Test
	public void testFunctionCall() throws ContextException
	{
		assertEquals(Integer.valueOf(5), device.callFunction("sum", 2, 3).rec().getInt("sum"));
	}
	
	@Test
	public void testEventReachesListener() throws ContextException
	{
		final List<Event> received = new ArrayList<Event>();
		device.addEventListener("alarm", new DefaultContextEventListener()
		{
			@Override
			public void handle(Event event) throws EventHandlingException
			{
				received.add(event);
			}
		});
		device.fireEvent("alarm", "fire");
		assertEquals(1, received.size());
		assertEquals("fire", received.get(0).getData().rec().getString("label"));
	}
	
	@Test
	public void testPermissionAllowedAndRefused() throws ContextException
	{
		DefaultCallerController<CallerData> observer = new DefaultCallerController<CallerData>(null);
		// Permissions name a context path and a level; granted on users.admin, they also cover
		// dev1 below it.
		observer.login("observer", new Permissions("users.admin:observer"));
		// This local shadows the manager field within this test.
		DefaultCallerController<CallerData> manager = new DefaultCallerController<CallerData>(null);
		manager.login("manager", new Permissions("users.admin:manager"));
		
		assertEquals("initial", device.getVariable("label", observer).rec().getString("label"));
		try
		{
			// The observer level is below the manager level that label requires for writes.
			device.setVariable("label", observer, "refused");
			fail("An observer changed a variable that needs manager permissions");
		}
		catch (ContextSecurityException ex)
		{
			assertEquals("initial", device.getVariable("label").rec().getString("label"));
		}
		// The value is stored as ALLOWED through the upper-casing setter, and the observer can
		// still read it.
		device.setVariable("label", manager, "allowed");
		assertEquals("ALLOWED", device.getVariable("label", observer).rec().getString("label"));
	}
}
