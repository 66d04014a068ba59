/*
 * Checks how the utilities context's chartData function reports a variable history under four
 * changeType settings. setUp creates a virtual device, prepareVariableHistory writes sixty change
 * events for its "table" variable straight through the event DAO, and the test then calls
 * chartData several times with one parameter record, changing only changeType between calls. The
 * history rises 0..29 and then falls 30..1, so the two probe records sit on a rise and on a fall.
 * tearDown deletes the device so that each test method creates it again under the same name.
 */
package com.renretec.linkserver.context;

import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.tests.Condition;
import com.renretec.aggregate.common.tests.TestUtils;
import com.renretec.aggregate.common.widget.chart.util.ChartHelper;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.dao.EventDao;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.tests.ServerTestCase;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Before;

public class TestChartDataChangeTypes extends ServerTestCase {

	private DefaultDeviceContext deviceContext;

	/**
	 * The same name is reused by every test method, so tearDown must delete the device before the
	 * next setUp creates it.
	 */
	private static final String DEVICE = "testTypesDevice";

	private static final int EVENT_COUNT = 60;

	private static final String SERIES = "series1";

	private static final String A_STRING = "A";

	/**
	 * Index on the rising half of the history: its value is 18, one above record 17's value of 17.
	 */
	private static final int PROBE_RECORD1 = 18;

	/**
	 * Index on the falling half of the history: its value is 60 - 48 = 12, one below record 47's
	 * value of 13.
	 */
	private static final int PROBE_RECORD2 = 48;

	private static final double MAX_32_BIT = Math.pow(2, 32);

	/**
	 * 86400000 ms is 24 hours before class loading, so every posted event is dated in the past.
	 */
	public static final Date YESTERDAY = new Date(new Date().getTime() - 86400000);

	public TestChartDataChangeTypes() throws Exception {
		super(SetupType.NORMAL);
	}

	@Override
	@Before
	public void setUp() throws Exception {
		super.setUp();

		getServer();
		deviceContext = Server.getDeviceManager().create("admin", DEVICE, DEVICE, "com.renretec.linkserver.plugin.device.virtual");
	}

	/**
	 * Sets "table" to a single row, then posts EVENT_COUNT change events dated one second apart
	 * from the start of yesterday's hour.
	 */
	private void prepareVariableHistory(boolean withMissingRecords) throws Exception {
		Condition cond = new Condition() {
			public boolean check() {
				return deviceContext.getVariableDefinition("table", getCaller()) != null;
			}
		};

		// Polls until the virtual device exposes its "table" variable definition, and fails the
		// test if it never appears.
		if (!TestUtils.wait(1000, 100, cond)) {
			fail("Failed to get cariable definition 'table'");
		}

		getServer();
		EventDao eventDao = Server.getDaoFactory().getEventDao();
		EventDefinition ed = deviceContext.getEventDefinition("change", getCaller());
		Calendar calendar = new GregorianCalendar();
		calendar.setTime(YESTERDAY);
		// Truncating to the hour makes the event times whole seconds that start at the hour.
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MINUTE, 0);

		DataRecord vr;
		TableFormat format = deviceContext.getVariable("table", getCaller()).getFormat();
		DataTable presentValue = new DataTable(format);
		vr = presentValue.addRecord();
		vr.setValue(0, A_STRING);
		vr.setValue(1, 222);
		// The present value is written before the history, and the history rows set only column 1.
		deviceContext.setVariable("table", getCaller(), presentValue);

		for (int i = 0; i < EVENT_COUNT; i++) {
			DataTable data = new DataTable(ed.getFormat());
			DataRecord rec = data.addRecord();
			rec.setValue("variable", "table");
			DataTable val = new DataTable(format);
			vr = val.addRecord();
			// For example, i = 10 stores 10, while i = 30 stores 30 and i = 59 stores 1, so the
			// values climb to 30 and then fall by 1 at each step.
			if (i < EVENT_COUNT / 2) {
				vr.setValue(1, i);
			} else {
				vr.setValue(1, EVENT_COUNT - i);
			}

			rec.setValue("value", val);
			// Math.round of Long.MAX_VALUE times a value in [0, 1) gives a non-negative random
			// long as the event id.
			long id = Math.round(Long.MAX_VALUE * Math.random());
			Event event = new Event(deviceContext.getPath(), ed.getName(), ed.getLevel(), data, id);
			// The creation time is set explicitly so that the event is placed yesterday rather
			// than at the time of posting.
			event.setCreationtime(calendar.getTime());
			eventDao.postEvent(ed, event);
			calendar.setTimeInMillis(calendar.getTimeInMillis() + 1000);
		}
	}

	public void testVariableHistoryWithDifferentTypes() throws Exception {
		prepareVariableHistory(false);

		getServer();
		ServerContext utilsCtx = Server.getContextManager().get(ContextUtils.createName("utilities"), getCaller());

		// One parameter record is reused for every call below, and only changeType is altered
		// between them.
		DataTable params = new DataTable(ChartHelper.FIFT_CHART_DATA);
		DataRecord rec = params.addRecord();
		rec.setValue("series", SERIES);
		rec.setValue("context", deviceContext.getPath());
		rec.setValue("entity", "table");
		rec.setValue("type", 1);
		rec.setValue("expression", "{int[0]}");
		rec.setValue("aggregation", 3);

		rec.setValue("changeType", 0);
		DataTable result = utilsCtx.callFunction("chartData", getCaller(), params);
		DataTable seriesData = result.rec().getDataTable("data");
		// With changeType 0 the probe returns the stored value 18.
		assertEquals(Float.valueOf((float) PROBE_RECORD1),
				seriesData.getRecord(PROBE_RECORD1).getFloat(3));

		rec.setValue("changeType", 1);
		result = utilsCtx.callFunction("chartData", getCaller(), params);
		seriesData = result.rec().getDataTable("data");
		// With changeType 1 record 18 gives 1 (17 to 18), and the fall from 13 to 12 at record 48
		// is expected as 2^32 - 1; because that expression is computed in float, it rounds back to
		// 2^32.
		assertEquals(Float.valueOf(1f),
				seriesData.getRecord(PROBE_RECORD1).getFloat(3));
		assertEquals(Float.valueOf((float) MAX_32_BIT - 1),
				seriesData.getRecord(PROBE_RECORD2).getFloat(3));

		rec.setValue("changeType", 2);
		result = utilsCtx.callFunction("chartData", getCaller(), params);
		seriesData = result.rec().getDataTable("data");
		// With changeType 2 the same two steps come back signed, as +1 and -1.
		assertEquals(Float.valueOf(1f),
				seriesData.getRecord(PROBE_RECORD1).getFloat(3));
		assertEquals(Float.valueOf(-1f),
				seriesData.getRecord(PROBE_RECORD2).getFloat(3));

		rec.setValue("changeType", 3);
		result = utilsCtx.callFunction("chartData", getCaller(), params);
		seriesData = result.rec().getDataTable("data");
		// With changeType 3 both probes return the stored values again: 18, and 12 for record 48.
		assertEquals(Float.valueOf((float) PROBE_RECORD1),
				seriesData.getRecord(PROBE_RECORD1).getFloat(3));
		assertEquals(Float.valueOf(12f),
				seriesData.getRecord(PROBE_RECORD2).getFloat(3));

		// This repeats the last call unchanged and checks that it gives the same value.
		result = utilsCtx.callFunction("chartData", getCaller(), params);
		seriesData = result.rec().getDataTable("data");
		assertEquals(Float.valueOf((float) PROBE_RECORD1),
				seriesData.getRecord(PROBE_RECORD1).getFloat(3));
	}

	@Override
	protected void tearDown() throws Exception {
		getServer();
		// Deleting the device lets the next setUp create the same name again.
		Server.getDeviceManager().delete("admin", DEVICE);
		super.tearDown();
	}
}
