/*
 * Exercises the WMI-layer logic in memory. ChangeFinder compares two instance tables matched by
 * their path field, and ChangeSet takes the class name out of an object path. WmiVariant converts
 * WMI date-times and numbers, and WmiEventPollerManager keeps its pollers in line with an
 * event-query table. CountingProxy takes the place of a WMI connection, so poller creation can be
 * counted and every poll returns one made-up event.
 */
package com.renretec.linkserver.plugin.device.wmi;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.plugin.device.wmi.basics.WmiException;
import com.renretec.linkserver.plugin.device.wmi.basics.WmiProxy;
import com.renretec.linkserver.plugin.device.wmi.classes.WmiVariant;
import com.renretec.linkserver.plugin.device.wmi.events.WmiEvent;
import com.renretec.linkserver.plugin.device.wmi.events.WmiEventPoller;
import com.renretec.linkserver.plugin.device.wmi.events.WmiEventPollerManager;
import com.renretec.linkserver.plugin.device.wmi.utilities.ChangeFinder;
import com.renretec.linkserver.plugin.device.wmi.utilities.ChangeSet;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;

import org.junit.Test;

/**
 * Rules of the WMI layer that need no WMI host: what a write changes, the class named by a
 * path, WMI value conversions and the upkeep of event pollers.
 */
public class TestWmiRules extends TestCase
{
  /**
   * Full object paths that differ only in the key value, so each row below is a separate instance.
   */
  private static final String PATH_A = "\\\\10.0.0.5\\root\\cimv2:Win32_Service.Name=\"a\"";
  private static final String PATH_B = "\\\\10.0.0.5\\root\\cimv2:Win32_Service.Name=\"b\"";
  private static final String PATH_C = "\\\\10.0.0.5\\root\\cimv2:Win32_Service.Name=\"c\"";
  
  private static TableFormat serviceFormat()
  {
    TableFormat format = new TableFormat();
    // Path and State are read-only and StartMode is writable. The first test shows that only
    // writable fields are reported as modified.
    format.addField(FieldFormat.create(WmiService.FIELD_PATH, 'S').setReadonly(true));
    format.addField(FieldFormat.create("State", 'S').setReadonly(true));
    format.addField(FieldFormat.create("StartMode", 'S'));
    return format;
  }
  
  @Test
  public void testChangesFoundBetweenInstanceTables()
  {
    DataTable before = new DataTable(serviceFormat());
    before.addRecord(PATH_A, "Running", "Auto");
    before.addRecord(PATH_B, "Running", "Auto");
    before.addRecord(PATH_C, "Stopped", "Manual");
    
    DataTable after = new DataTable(serviceFormat());
    after.addRecord(PATH_A, "Stopped", "Auto"); // only a read-only field changed
    after.addRecord(PATH_B, "Running", "Disabled");
    after.addRecord(null, null, "Manual");
    
    // Traced: A differs only in the read-only State, so it is neither modified nor deleted. B's
    // StartMode changed, so B maps to [StartMode]. C is missing from the second table, so it is
    // deleted, and the row without a path is created.
    ChangeSet changes = new ChangeFinder().findChangesFromTo(before, after);
    
    assertEquals(Collections.singletonList(PATH_C), changes.getDeleted());
    assertEquals(Collections.singletonMap(PATH_B, Collections.singletonList("StartMode")), changes.getModified());
    assertEquals(1, changes.getCreated().size());
    assertEquals("Manual", changes.getCreated().get(0).getString("StartMode"));
  }
  
  @Test
  public void testClassNamedByPath()
  {
    // The class name is the text between the namespace colon and the first dot or equals sign,
    // with or without a host and namespace prefix.
    assertEquals("Win32_LogicalDisk", ChangeSet.classNameOf("\\\\host.example.com\\root\\cimv2:Win32_LogicalDisk.DeviceID=\"C:\""));
    assertEquals("Win32_LogicalDisk", ChangeSet.classNameOf("Win32_LogicalDisk.DeviceID=\"C:\""));
    assertEquals("Win32_WMISetting", ChangeSet.classNameOf("root\\cimv2:Win32_WMISetting=@"));
  }
  
  @Test
  public void testValueConversions()
  {
    // 00:30 at UTC+1 is 23:30 UTC of the day before
    Date date = WmiVariant.parseDateTime("20261215003000.250000+060");
    // The offset is in minutes, so +060 is one hour east, and formatting writes the UTC value with
    // offset +000 and the microseconds kept.
    assertEquals("20261214233000.250000+000", WmiVariant.formatDateTime(date));
    assertNull(WmiVariant.parseDateTime("00000001000000.000000:000")); // an interval
    // Non-digits in the date part give null instead of an exception.
    assertNull(WmiVariant.parseDateTime("2026**15003000.000000+000"));
    
    // unsigned 32-bit values arrive signed; 64-bit ones as strings
    assertEquals(4294967295L, WmiVariant.toFieldValue(-1, FieldFormat.LONG_FIELD, true));
    // The third argument selects the unsigned reading, and with it off, -1 stays -1.
    assertEquals(-1L, WmiVariant.toFieldValue(-1, FieldFormat.LONG_FIELD, false));
    assertEquals(Long.MAX_VALUE, WmiVariant.toFieldValue("9223372036854775807", FieldFormat.LONG_FIELD, false));
    // An array becomes its elements joined by a comma and a space.
    assertEquals("a, b", WmiVariant.toFieldValue(new Object[] { "a", "b" }, FieldFormat.STRING_FIELD, false));
  }
  
  @Test
  public void testPollersFollowQueries() throws Exception
  {
    CountingProxy proxy = new CountingProxy();
    WmiEventPollerManager manager = new WmiEventPollerManager();
    
    manager.update(queries("starts", "SELECT * FROM a", "stops", "SELECT * FROM b"), proxy, null);
    // Each query row gets one poller, created in table order.
    assertEquals(Arrays.asList("starts", "stops"), proxy.created);
    
    // a kept query keeps its poller, a changed one gets a new one, a removed one none
    manager.update(queries("starts", "SELECT * FROM a", "new", "SELECT * FROM c"), proxy, null);
    assertEquals(Arrays.asList("starts", "stops", "new"), proxy.created);
    
    Map<String, List<WmiEvent>> events = manager.poll(proxy);
    // poll returns one entry per live poller, in query order, and the removed "stops" query yields
    // no entry.
    assertEquals(Arrays.asList("starts", "new"), new LinkedList<>(events.keySet()));
    assertEquals(1, events.get("new").size());
    
    // after a reconnection the pollers are made again on the new connection
    CountingProxy reconnected = new CountingProxy();
    // The change is noticed from the proxy argument alone, with no update call in between.
    manager.poll(reconnected);
    assertEquals(Arrays.asList("starts", "new"), reconnected.created);
  }
  
  private static DataTable queries(String... namesAndTexts)
  {
    // Arguments must come in name and text pairs, and each pair becomes one row, with the name
    // filling the first two fields.
    DataTable table = new DataTable(WmiService.VFT_EVENT_QUERIES);
    for (int i = 0; i < namesAndTexts.length; i += 2)
      table.addRecord(namesAndTexts[i], namesAndTexts[i], false, namesAndTexts[i + 1]);
    return table;
  }
  
  /**
   * A connection whose pollers deliver one event each poll and which records the pollers made.
   */
  private static class CountingProxy extends WmiProxy
  {
    final List<String> created = new LinkedList<>();
    
    CountingProxy()
    {
      super(1000);
    }
    
    @Override
    public WmiEventPoller createPoller(final String name, final String text) throws WmiException
    {
      // The list records every poller creation in order, which is how the test tells a kept poller
      // from a recreated one.
      created.add(name);
      return new WmiEventPoller()
      {
        @Override
        public String getName()
        {
          return name;
        }
        
        @Override
        public String getRequestText()
        {
          return text;
        }
        
        @Override
        public List<WmiEvent> poll()
        {
          // Every poll returns exactly one event, so each live poller adds exactly one entry to
          // the result.
          return Collections.singletonList(new WmiEvent("__InstanceCreationEvent", "instance of ...", new Date()));
        }
      };
    }
  }
}
