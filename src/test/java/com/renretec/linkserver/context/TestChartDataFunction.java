/*
 * Tests the utilities context's chartData function against three data sources of one virtual
 * device: raw event1 events, the history of its "table" variable built from change events, and
 * statistics channels fed directly with samples. Each test fills the source it needs and builds
 * one parameter record in the ChartHelper.FIFT_CHART_DATA format. It then calls chartData several
 * times, changes a few fields between calls, and checks record counts or values in the returned
 * "data" table. setUp creates the device and tearDown deletes it, so every test method starts on a
 * new device with empty history.
 */
package com.renretec.linkserver.context;

import com.renretec.aggregate.common.context.ContextException;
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
import com.renretec.linkserver.spc.ChannelProperties;
import com.renretec.linkserver.spc.Statistics;
import com.renretec.linkserver.tests.ServerTestCase;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.rrd4j.DsType;

public class TestChartDataFunction extends ServerTestCase {

	/**
	 * This constant and the next two are the row keys of the three-row present value of "table";
	 * the propagate check expects them back as subseries in this same order.
	 */
	private static final String C_STRING = "C";

	private static final String B_STRING = "B";

	private static final String A_STRING = "A";

	private static final String EVENT1_NAME = "event1";

	private static final String SERIES = "series1";

	private static final String DEVICE = "testDevice";

	/**
	 * The channel names must match the names used inside the chart expressions,
	 * "{statistics/gaugeChannel(...)}" and "{statistics/counterChannel(...)}".
	 */
	private static final String GAUGE_CHANNEL = "gaugeChannel";
	
	private static final String COUNTER_CHANNEL = "counterChannel";

	private static final int EVENT_COUNT = 60;

	/**
	 * 24 hours before class loading, so every posted event and history entry is dated in the past.
	 */
	public static final Date YESTERDAY = new Date(new Date().getTime() - 86400000);

	private DefaultDeviceContext deviceContext;

	public TestChartDataFunction() throws Exception {
		super(SetupType.NORMAL);
	}

	@Override
	@Before
	public void setUp() throws Exception {
		super.setUp();

		deviceContext = Server.getDeviceManager().create("admin", DEVICE, DEVICE, "com.renretec.linkserver.plugin.device.virtual");
	}

	/**
	 * Posts EVENT_COUNT event1 events 1 ms apart from YESTERDAY. Event 0 carries a non-numeric
	 * string, and events 1..59 carry their index as text; every event carries i + 1 as its number,
	 * so the string series has one usable value fewer than the int series.
	 */
	private void prepareEvents() throws Exception {
		Condition cond = new Condition() {
			public boolean check() {
				return deviceContext.getEventDefinition(EVENT1_NAME, getCaller()) != null;
			}
		};

		// Polls until the device exposes event1's definition, and fails the test if it never does.
		if (!TestUtils.wait(1000, 100, cond)) {
			fail("Failed to get event definition " + EVENT1_NAME);
		}

		EventDao eventDao = Server.getDaoFactory().getEventDao();
		EventDefinition ed = deviceContext.getEventDefinition(EVENT1_NAME, getCaller());
		Calendar calendar = new GregorianCalendar();
		calendar.setTime(YESTERDAY);
		for (int i = 0; i < EVENT_COUNT; i++) {
			DataTable data = new DataTable(ed.getFormat());
			DataRecord rec = data.addRecord();
			if (i != 0) {
				rec.setValue(0, Integer.toString(i));
			} else {
				rec.setValue(0, "non digital value");
			}
			rec.setValue(1, i + 1);
			long id = Math.round(Long.MAX_VALUE * Math.random());
			Event event = new Event(deviceContext.getPath(), ed.getName(), ed.getLevel(), data, id);
			event.setCreationtime(calendar.getTime());
			eventDao.postEvent(ed, event);
			calendar.setTimeInMillis(calendar.getTimeInMillis() + 1);
		}
	}

	/**
	 * Sets "table" to three rows (A/222, B/333, C/777) and then posts EVENT_COUNT change events
	 * two minutes apart from the start of yesterday's hour. Each event sets column 1 of all three
	 * rows to i; with withMissingRecords the posted tables have no rows at all.
	 */
	private void prepareVariableHistory(boolean withMissingRecords) throws Exception {
		Condition cond = new Condition() {
			public boolean check() {
				return deviceContext.getEventDefinition(EVENT1_NAME, getCaller()) != null;
			}
		};

		// Waits only for event1's definition, then reads the change definition and the "table"
		// variable from the same device.
		if (!TestUtils.wait(1000, 100, cond)) {
			fail("Failed to get event definition " + EVENT1_NAME);
		}

		EventDao eventDao = Server.getDaoFactory().getEventDao();
		EventDefinition ed = deviceContext.getEventDefinition("change", getCaller());
		Calendar calendar = new GregorianCalendar();
		calendar.setTime(YESTERDAY);
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.set(Calendar.SECOND, 0);
		// With the time cut to the hour, 60 events at 2-minute steps cover 120 minutes, 30 events
		// per clock hour.
		calendar.set(Calendar.MINUTE, 0);

		DataRecord vr;
		TableFormat format = deviceContext.getVariable("table", getCaller()).getFormat();
		DataTable presentValue = new DataTable(format);
		vr = presentValue.addRecord();
		vr.setValue(0, A_STRING);
		vr.setValue(1, 222);
		vr = presentValue.addRecord();
		vr.setValue(0, B_STRING);
		vr.setValue(1, 333);
		vr = presentValue.addRecord();
		vr.setValue(0, C_STRING);
		vr.setValue(1, 777);
		deviceContext.setVariable("table", getCaller(), presentValue);

		for (int i = 0; i < EVENT_COUNT; i++) {
			DataTable data = new DataTable(ed.getFormat());
			DataRecord rec = data.addRecord();
			rec.setValue("variable", "table");
			DataTable val = new DataTable(format);
			// Without rows, an expression such as {int[0]} finds no record 0 in any history entry.
			if (!withMissingRecords) {
				vr = val.addRecord();
				vr.setValue(1, i);
				vr = val.addRecord();
				vr.setValue(1, i);
				vr = val.addRecord();
				vr.setValue(1, i);
			}
			rec.setValue("value", val);
			long id = Math.round(Long.MAX_VALUE * Math.random());
			Event event = new Event(deviceContext.getPath(), ed.getName(), ed.getLevel(), data, id);
			event.setCreationtime(calendar.getTime());
			eventDao.postEvent(ed, event);
			// 120000 ms is a 2-minute step between history entries.
			calendar.setTimeInMillis(calendar.getTimeInMillis() + 120000);
		}
	}

	public void testEventChartData() throws Exception {
		prepareEvents();
		ServerContext utilsCtx = Server.getContextManager().get(ContextUtils.createName("utilities"), getCaller());

		DataTable params = new DataTable(ChartHelper.FIFT_CHART_DATA);
		DataRecord rec = params.addRecord();
		rec.setValue("series", SERIES);
		rec.setValue("context", deviceContext.getPath());
		rec.setValue("entity", EVENT1_NAME);
		rec.setValue("type", 4);
		rec.setValue("expression", "{string}");
		DataTable result = utilsCtx.callFunction("chartData", getCaller(), params);
		DataTable seriesData = result.rec().getDataTable("data");
		// Event 0's string is not numeric and yields no point, which leaves 59 of the 60 events.
		assertEquals(59, seriesData.getRecordCount());

		rec.setValue("expression", "{int}");
		result = utilsCtx.callFunction("chartData", getCaller(), params);
		seriesData = result.rec().getDataTable("data");
		// Every event has a numeric int, so all 60 events become points.
		assertEquals(60, seriesData.getRecordCount());

		Date date = new Date();
		// A start date of now excludes all of the events, because they are dated yesterday.
		rec.setValue("fromDate", date);
		result = utilsCtx.callFunction("chartData", getCaller(), params);
		seriesData = result.rec().getDataTable("data");
		assertEquals(0, seriesData.getRecordCount());
	}

	public void testStatisticChartData() throws Exception {
		// The device's first synchronization feeds "table" to its channels at the present time,
		// after which rrd4j refuses the past samples below, so it must be over first.
		Condition synchronizedOnce = new Condition() {
			public boolean check() {
				return deviceContext.getEventData(DefaultDeviceContext.E_SYNCHRONIZED).getFireCount() > 0;
			}
		};

		if (!TestUtils.wait(10000, 100, synchronizedOnce)) {
			fail("Device was not synchronized");
		}

		// Samples start an hour ago at one-minute steps, so the 60 samples end at about the
		// present time.
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTimeInMillis(System.currentTimeMillis() - 3600000);
		// Passing null keeps the default type of ChannelProperties for this channel.
		createChannel(null, calendar, GAUGE_CHANNEL);

		ServerContext utilsCtx = Server.getContextManager().get(ContextUtils.createName("utilities"), getCaller());

		DataTable params = new DataTable(ChartHelper.FIFT_CHART_DATA);
		DataRecord rec = params.addRecord();
		rec.setValue("series", SERIES);
		rec.setValue("context", deviceContext.getPath());
		rec.setValue("entity", "table");
		rec.setValue("grouping", 2);
		rec.setValue("expression", "{statistics/gaugeChannel(\"string\")}");
		rec.setValue("aggregation", 0);
		rec.setValue("type", 1);
		DataTable result = utilsCtx.callFunction("chartData", getCaller(), params);
		DataTable seriesData = result.rec().getDataTable("data");
		// One record is expected for each of the 60 one-minute samples.
		assertEquals(60, seriesData.getRecordCount());
		// The gauge values at records 3 and 16 lie 13 apart. Samples not on a minute boundary are
		// blended into two steps, so the float values differ from 13 by rounding.
		assertEquals(13f, seriesData.getRecord(16).getFloat("float").floatValue() - seriesData.getRecord(3).getFloat("float"), 0.0001f);

		calendar.setTimeInMillis(System.currentTimeMillis() - 3600000);
		// The calendar is rewound because createChannel advanced it 60 minutes past the gauge
		// samples.
		createChannel(DsType.COUNTER.toString(), calendar, COUNTER_CHANNEL);

		rec.setValue("aggregation", 3);
		rec.setValue("changeType", 1);
		rec.setValue("expression", "{statistics/counterChannel(\"string\")}");
		result = utilsCtx.callFunction("chartData", getCaller(), params);
		seriesData = result.rec().getDataTable("data");
		assertEquals(60, seriesData.getRecordCount());
		// Record 20 lies on the rising half, where the counter gains 1 every 60 seconds; rrd4j
		// stores COUNTER sources as per-second rates, so 1 / 60 ≈ 0.016666668.
		assertEquals(Float.valueOf(0.016666668f), seriesData.getRecord(20).getFloat("float"));
	}

	/**
	 * Adds a statistics channel named channelName over "table" and feeds it 60 samples one minute
	 * apart, starting at calendar and moving calendar past the last sample. The sample values are
	 * stored under the key "string" and rise 0..29, then fall 30..1.
	 */
	private void createChannel(String customType, Calendar calendar, String channelName) throws ContextException {
		ChannelProperties props = new ChannelProperties();
		props.setExpression("{int}");
		props.setStorage(2);
		props.setTotal(true);
		// A null customType leaves the channel at the ChannelProperties default type.
		if (customType != null) {
			props.setType(customType);
		}
		deviceContext.getContextStatistics().addStatisticsChannel(channelName, "table", props);
		Statistics channelStatistics = deviceContext.getContextStatistics().getStatisticsChannel(channelName);
		for (int i = 0; i < EVENT_COUNT; i++) {
			Map<String, Number> samples = new LinkedHashMap<>();

			if (i < EVENT_COUNT / 2) {
				samples.put("string", i);
			} else {
				samples.put("string", EVENT_COUNT - i);
			}
			// Each sample carries its own timestamp, so the channel is filled with past times
			// rather than at the present time.
			channelStatistics.update(samples, calendar.getTime());
			calendar.setTimeInMillis(calendar.getTimeInMillis() + 60000);
		}
	}

	public void testVariableHistoryChartData() throws Exception {
		prepareVariableHistory(false);

		getServer();
		ServerContext utilsCtx = Server.getContextManager().get(ContextUtils.createName("utilities"), getCaller());

		DataTable params = new DataTable(ChartHelper.FIFT_CHART_DATA);
		DataRecord rec = params.addRecord();
		rec.setValue("series", SERIES);
		rec.setValue("context", deviceContext.getPath());
		rec.setValue("entity", "table");
		rec.setValue("type", 1);
		rec.setValue("expression", "{int[0]}*1000");

		DataTable result = utilsCtx.callFunction("chartData", getCaller(), params);
		DataTable seriesData = result.rec().getDataTable("data");
		// Without grouping, each of the 60 history entries yields one record.
		assertEquals(EVENT_COUNT, seriesData.getRecordCount());

		// Record 1 comes from the entry with value 1, so the expression gives 1 * 1000.
		assertEquals(Float.valueOf(1000f), seriesData.getRecord(1).getValue("float"));

		rec.setValue("expression", "{int[0]}");
		rec.setValue("grouping", 3);
		rec.setValue("aggregation", 1);
		result = utilsCtx.callFunction("chartData", getCaller(), params);
		seriesData = result.rec().getDataTable("data");
		float f = seriesData.getRecord(1).getFloat("float") - seriesData.getRecord(0).getFloat("float");
		// The history splits into halves 0..29 and 30..59 of 30 entries each, so matching records
		// of the two groups differ by 30.
		assertEquals(Float.valueOf(30f), Float.valueOf(f));

		rec.setValue("aggregation", 3);
		result = utilsCtx.callFunction("chartData", getCaller(), params);
		seriesData = result.rec().getDataTable("data");
		// The grouped rows must sum to 0 + 1 + ... + 59 = 1770, which shows that no entry is lost
		// or counted twice across groups.
		Float sum = 0f;
		for (DataRecord dr : seriesData) {
			sum += dr.getFloat("float");
		}
		Float expected = 0f;
		for (int i = 0; i < EVENT_COUNT; i++) {
			expected += i;
		}
		assertEquals(expected, sum);

		rec.setValue("aggregation", 2);
		result = utilsCtx.callFunction("chartData", getCaller(), params);
		seriesData = result.rec().getDataTable("data");
		// 29 is the last value of the first half, 0..29.
		assertEquals(Float.valueOf(29f), seriesData.getRecord(0).getFloat("float"));

		rec.setValue("aggregation", 4);
		result = utilsCtx.callFunction("chartData", getCaller(), params);
		seriesData = result.rec().getDataTable("data");
		// 30 is the first value of the second half, 30..59.
		assertEquals(Float.valueOf(30f), seriesData.getRecord(1).getFloat("float"));

		rec.setValue("aggregation", 5);
		result = utilsCtx.callFunction("chartData", getCaller(), params);
		seriesData = result.rec().getDataTable("data");
		assertEquals(Float.valueOf(29f), seriesData.getRecord(0).getFloat("float"));

		// check all sum for several records
		rec.setValue("aggregation", 3);
		rec.setValue("grouping", 4);
		result = utilsCtx.callFunction("chartData", getCaller(), params);
		seriesData = result.rec().getDataTable("data");
		// This grouping folds the whole history into a single row that holds the total of 1770.
		assertEquals(1, seriesData.getRecordCount());
		assertEquals(expected, seriesData.getRecord(0).getFloat("float"));

		// publish to record from table
		rec.setValue("series", "{string}");
		rec.setValue("propagate", true);
		// With series set to "{string}" and propagate on, the result holds one record per row of
		// the present "table", named by that row's string.
		result = utilsCtx.callFunction("chartData", getCaller(), params);

		assertEquals(3, result.getRecordCount());
		assertEquals(A_STRING, result.getRecord(0).getString("subseries"));
		assertEquals(B_STRING, result.getRecord(1).getString("subseries"));
		assertEquals(C_STRING, result.getRecord(2).getString("subseries"));
	}

	public void testVariableHistoryWithMissingRecords() throws Exception {
		prepareVariableHistory(true);

		getServer();
		ServerContext utilsCtx = Server.getContextManager().get(ContextUtils.createName("utilities"), getCaller());

		DataTable params = new DataTable(ChartHelper.FIFT_CHART_DATA);
		DataRecord rec = params.addRecord();
		rec.setValue("series", SERIES);
		rec.setValue("context", deviceContext.getPath());
		rec.setValue("entity", "table");
		rec.setValue("type", 1);
		rec.setValue("expression", "{int[0]}");

		try {
			// Every history entry is an empty table, so this call is expected to throw
			// ContextException.
			utilsCtx.callFunction("chartData", getCaller(), params);
		} catch (ContextException e) {
			return;
		}
		// Reached only if the call returned normally.
		fail("ContextException expected after call function");
	}

	@Override
	protected void tearDown() throws Exception {
		getServer();
		// Deleting the device lets the next setUp create the same name again.
		Server.getDeviceManager().delete("admin", DEVICE);
		super.tearDown();
	}
}
