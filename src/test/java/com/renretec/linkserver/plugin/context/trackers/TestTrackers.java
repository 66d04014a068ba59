/*
 * Creates a tracker on the debug context's test$int field with two statuses, sets that field to
 * 150 and calls the admin's trackers function for the tracker. Statuses are checked in the order
 * added. With 150, "< 100" fails and ">= 100" holds, so High and its red colour are expected, and
 * the value comes back as the string "150".
 */
package com.renretec.linkserver.plugin.context.trackers;

import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.tests.ServerTestCase;

import java.awt.Color;

/**
 * A tracker shows the value of its expression and the first of its statuses whose condition over
 * that value ({tracker/}) holds.
 */
public class TestTrackers extends ServerTestCase
{
  private static final String TRACKER_NAME = "testTracker";
  
  public TestTrackers()
  {
    super(SetupType.NORMAL);
  }
  
  public void testTrackerValueAndStatus() throws Exception
  {
    TrackerContext tc = TrackerManager.create("admin", new Tracker(TRACKER_NAME, "Test Tracker", "{debug:test$int}"));
    TrackerManager.addStatus(tc, new TrackerStatus("Low", "{tracker/} < 100", Color.GREEN));
    TrackerManager.addStatus(tc, new TrackerStatus("High", "{tracker/} >= 100", Color.RED));
    
    getServerContext("debug").setVariableField("test", "int", 150, getCaller());
    
    DataTable trackers = getServerContext(ContextUtils.trackersContextPath("admin")).callFunction("trackers", getCaller(), TRACKER_NAME);
    
    assertEquals(1, trackers.getRecordCount());
    assertEquals("150", trackers.rec().getString("value"));
    assertEquals("High", trackers.rec().getString("status"));
    assertEquals(Color.RED, trackers.rec().getValue("color"));
    
    getServerContext(ContextUtils.trackersContextPath("admin")).callFunction("delete", getCaller(), TRACKER_NAME);
  }
}
