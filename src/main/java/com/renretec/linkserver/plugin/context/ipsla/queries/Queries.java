/*
 * Holds factories for the result formats of the IP SLA queries. Each method returns a new
 * anonymous subclass of the test format whose instance initializer runs after the base
 * constructor. Every format therefore starts with device and testIndex, then lists the query's own
 * fields in the order they are added. Labels come from the plugin's resources, and the type and
 * sense columns take selection values from the helper.
 */
package com.renretec.linkserver.plugin.context.ipsla.queries;

import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.plugin.context.ipsla.IpSlaHelper;
import com.renretec.linkserver.plugin.context.ipsla.Lres;

/**
 * Formats of the IP SLA queries' results. The text of each query is the resource "&lt;query name&gt;.sql" beside
 * this class; its column aliases are the field names of the query's format.
 */
public class Queries
{
  public Queries()
  {
    
  }
  
  /**
   * Tests with their latest round-trip time and result: the overview, the tests with problems and the top 10
   * lists.
   */
  public static TableFormat createTestsFormat()
  {
    return new IpSlaQueryTableFormat()
    {
      {
        // The names added here are the column aliases the query text must return for its columns
        // to match this format.
        addField(FieldFormat.create("tag", 'S', Lres.get().getString("testTag")));
        addField(FieldFormat.create("rttType", 'I', Lres.get().getString("rttType")).setSelectionValues(IpSlaHelper.getRttTypeValues()));
        addField(FieldFormat.create("rtt", 'L', Lres.get().getString("latestRtt")));
        addField(FieldFormat.create("sense", 'I', Lres.get().getString("latestSense")).setSelectionValues(IpSlaHelper.getSenseValues()));
      }
    };
  }
  
  /**
   * Static settings of each test, unlike the latest results that createTestsFormat carries.
   */
  public static TableFormat createAboutTestFormat()
  {
    return new IpSlaQueryTableFormat()
    {
      {
        addField(FieldFormat.create("tag", 'S', Lres.get().getString("testTag")));
        addField(FieldFormat.create("testOwner", 'S', Lres.get().getString("testOwner")));
        addField(FieldFormat.create("rttType", 'I', Lres.get().getString("rttType")).setSelectionValues(IpSlaHelper.getRttTypeValues()));
        addField(FieldFormat.create("frequency", 'I', Lres.get().getString("frequency")));
        addField(FieldFormat.create("timeout", 'I', Lres.get().getString("timeout")));
        addField(FieldFormat.create("threshold", 'I', Lres.get().getString("threshold")));
        addField(FieldFormat.create("status", 'I', Lres.get().getString("rowStatus")));
      }
    };
  }
  
  /**
   * Unlike the ICMP jitter format, this one has paired loss and latency fields (lossSd/lossDs,
   * latencySd/latencyDs). The ICMP one has a single loss field plus jitterSd/jitterDs.
   */
  public static TableFormat createJitterDetailsFormat()
  {
    return new IpSlaQueryTableFormat()
    {
      {
        addField(FieldFormat.create("rttMin", 'L', Lres.get().getString("rttMin")));
        addField(FieldFormat.create("rttMax", 'L', Lres.get().getString("rttMax")));
        addField(FieldFormat.create("avgJitter", 'L', Lres.get().getString("jitterAvgSdDs")));
        addField(FieldFormat.create("mos", 'L', Lres.get().getString("jitterMos")));
        addField(FieldFormat.create("lossSd", 'L', Lres.get().getString("jitterLossSd")));
        addField(FieldFormat.create("lossDs", 'L', Lres.get().getString("jitterLossDs")));
        addField(FieldFormat.create("latencySd", 'L', Lres.get().getString("jitterLatencySd")));
        addField(FieldFormat.create("latencyDs", 'L', Lres.get().getString("jitterLatencyDs")));
      }
    };
  }
  
  public static TableFormat createIcmpJitterDetailsFormat()
  {
    return new IpSlaQueryTableFormat()
    {
      {
        addField(FieldFormat.create("rttMin", 'L', Lres.get().getString("rttMin")));
        addField(FieldFormat.create("rttMax", 'L', Lres.get().getString("rttMax")));
        addField(FieldFormat.create("avgJitter", 'L', Lres.get().getString("jitterAvgSdDs")));
        addField(FieldFormat.create("mos", 'L', Lres.get().getString("jitterMos")));
        addField(FieldFormat.create("loss", 'L', Lres.get().getString("jitterLoss")));
        addField(FieldFormat.create("jitterSd", 'L', Lres.get().getString("jitterSd")));
        addField(FieldFormat.create("jitterDs", 'L', Lres.get().getString("jitterDs")));
      }
    };
  }
  
  /**
   * Only the two ranking columns follow the test's identity; the ordering belongs to the query
   * text.
   */
  public static TableFormat createTopByMosFormat()
  {
    return new IpSlaQueryTableFormat()
    {
      {
        addField(FieldFormat.create("mos", 'L', Lres.get().getString("jitterMos")));
        addField(FieldFormat.create("avgJitter", 'L', Lres.get().getString("jitterAvgSdDs")));
      }
    };
  }
}
