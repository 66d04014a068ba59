/*
 * Builds the table layouts for VoIP query results: test lists, per-device averages, top-call
 * rankings and call-manager phone statistics. Each method returns a new anonymous TableFormat
 * subclass whose instance-initializer block adds the columns in order. Test-based layouts extend
 * IpSlaQueryTableFormat and add a "test" column with the "reference" editor. Device-based layouts
 * start with a "device" column using the "context" editor instead. Column labels are looked up in
 * the common Cres bundle, the IP SLA Lres bundle and the VoIP Lres bundle.
 */
package com.renretec.linkserver.plugin.context.voip.queries;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.plugin.context.ipsla.Lres;
import com.renretec.linkserver.plugin.context.ipsla.queries.IpSlaQueryTableFormat;
import com.renretec.linkserver.plugin.context.voip.VoipHelper;

/**
 * This class contains create...Format() methods for form and table fields.
 */
public class Queries
{
  /**
   * Column names for the call-manager statistics table, public so that code filling the rows can
   * use the same keys as createCallManagerStatsFormat.
   */
  public static final String CALL_MANAGER_STATE = "state";
  public static final String CALL_MANAGER_STATE_COUNT = "state_count";
  public static final String CALL_MANAGER_STATE_PERCENT = "state_percent";
  
  /**
   * Every member is static, so an instance holds no state.
   */
  public Queries()
  {
    
  }
  
  public static TableFormat createIncomingTestsFormat()
  {
    // A new format object is built on each call, so callers never share one instance between
    // tables.
    return new IpSlaQueryTableFormat()
    {
      {
        addField(FieldFormat.create("test", 'S', Cres.get().getString("test")).setEditor("reference"));
      }
    };
  }

  public static TableFormat createOutgoingTestsFormat()
  {
    // Outgoing tests use the same columns as incoming tests, but get their own fresh format
    // object.
    return createIncomingTestsFormat();
  }

  public static TableFormat createAverageParametersFormat()
  {
    // Average parameters share the overview columns: device, mos, avg_jitter, latency and
    // packet_loss.
    return createOverviewFormat();
  }

  public static TableFormat createOverviewFormat()
  {
    return new TableFormat()
    {
      {
        addField(FieldFormat.create("device", 'S', Cres.get().getString("device")).setEditor("context"));
        addField(FieldFormat.create("mos", 'L', Lres.get().getString("jitterMos")));
        addField(FieldFormat.create("avg_jitter", 'L', Lres.get().getString("jitterAvgSdDs")));
        // Labels come from two classes both named Lres: the imported IP SLA one and this fully
        // qualified VoIP one, which holds the latency label.
        addField(FieldFormat.create("latency", 'L', com.renretec.linkserver.plugin.context.voip.Lres.get().getString("jitterLatencies")));
        addField(FieldFormat.create("packet_loss", 'F', Lres.get().getString("jitterLossPercent")));
      }
    };
  }

  public static TableFormat createTopCallsByMosFormat()
  {
    // Each top-calls layout pairs the test column with one metric column whose name and label
    // match the overview's column, here "mos".
    return new IpSlaQueryTableFormat()
    {
      {
        addField(FieldFormat.create("test", 'S', Cres.get().getString("test")).setEditor("reference"));
        addField(FieldFormat.create("mos", 'L', Lres.get().getString("jitterMos")));
      }
    };
  }

  public static TableFormat createTopCallsByJitterFormat()
  {
    return new IpSlaQueryTableFormat()
    {
      {
        addField(FieldFormat.create("test", 'S', Cres.get().getString("test")).setEditor("reference"));
        addField(FieldFormat.create("avg_jitter", 'L', Lres.get().getString("jitterAvgSdDs")));
      }
    };
  }

  public static TableFormat createTopCallsByLatencyFormat()
  {
    return new IpSlaQueryTableFormat()
    {
      {
        addField(FieldFormat.create("test", 'S', Cres.get().getString("test")).setEditor("reference"));
        addField(FieldFormat.create("latency", 'L', com.renretec.linkserver.plugin.context.voip.Lres.get().getString("jitterLatencies")));
      }
    };
  }

  public static TableFormat createTopCallsByPacketLossFormat()
  {
    return new IpSlaQueryTableFormat()
    {
      {
        addField(FieldFormat.create("test", 'S', Cres.get().getString("test")).setEditor("reference"));
        addField(FieldFormat.create("packet_loss", 'F', Lres.get().getString("jitterLossPercent")));
      }
    };
  }

  public static TableFormat createCallManagerStatsFormat()
  {
    return new TableFormat()
    {
      {
        // The state column takes its selection values from VoipHelper.getPhonesStatsValues, so
        // numeric state codes appear under their display names.
        addField(FieldFormat.create(CALL_MANAGER_STATE, 'I', com.renretec.linkserver.plugin.context.voip.Lres.get().getString("state")).setSelectionValues(VoipHelper.getPhonesStatsValues()));
        addField(FieldFormat.create(CALL_MANAGER_STATE_COUNT, 'I', com.renretec.linkserver.plugin.context.voip.Lres.get().getString("stateCount")));
        addField(FieldFormat.create(CALL_MANAGER_STATE_PERCENT, 'I', com.renretec.linkserver.plugin.context.voip.Lres.get().getString("statePercent")));
      }
    };
  }

  public static TableFormat createCallManagersFormat()
  {
    return new TableFormat()
    {
      {
        // One row per call-manager device, with counts of unregistered and deceased phones.
        addField(FieldFormat.create("device", 'S', Cres.get().getString("device")).setEditor("context"));
        addField(FieldFormat.create("unregistered", 'I', com.renretec.linkserver.plugin.context.voip.Lres.get().getString("phonesUnregistered")));
        addField(FieldFormat.create("deceased", 'I', com.renretec.linkserver.plugin.context.voip.Lres.get().getString("phonesDeceased")));
      }
    };
  }

  public static TableFormat createCallManagerConnectedPhonesFormat()
  {
    return new TableFormat()
    {
      {
        addField(FieldFormat.create("name", 'S', com.renretec.linkserver.plugin.context.voip.Lres.get().getString("phoneName")));
        addField(FieldFormat.create("ip", 'S', com.renretec.linkserver.plugin.context.voip.Lres.get().getString("phoneIpAddress")));
        addField(FieldFormat.create("mac", 'S', com.renretec.linkserver.plugin.context.voip.Lres.get().getString("phoneMacAddress")));
        addField(FieldFormat.create("reg_time", 'S', com.renretec.linkserver.plugin.context.voip.Lres.get().getString("phoneRegisteredTime")));
        // Uses the same selection values as the call-manager statistics state column, so both
        // tables show a given state code the same way.
        addField(FieldFormat.create("state", 'I', com.renretec.linkserver.plugin.context.voip.Lres.get().getString("phoneState")).setSelectionValues(VoipHelper.getPhonesStatsValues()));
      }
    };
  }

}
