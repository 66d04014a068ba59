/*
 * Shows raw statistics for a variable, or for one of its fields, in a read-only table.
 * processVariable needs a BaseServerContext and that context's statistics. It fills a two-column
 * table, pairing each channel name with a nested table of its raw statistics, and hands the table
 * to the processor's editData to display. With no field it adds one row per channel recorded for
 * the variable; with a field it adds at most one row, for that channel.
 */
package com.renretec.linkserver.device;

import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.action.VariableRelatedAction;
import com.renretec.linkserver.context.BaseServerContext;
import com.renretec.linkserver.spc.ChannelDefinition;
import com.renretec.linkserver.spc.ContextStatistics;
import com.renretec.linkserver.spc.Statistics;

import java.util.Map;

public class ViewStatisticsAction extends VariableRelatedAction {

  /**
   * Column 'S' holds the channel name and column 'T' holds that channel's raw statistics as a
   * nested table.
   */
  private static final TableFormat FORMAT = new TableFormat();

  static {
    FORMAT.addField('S', "name", Lsres.get().getString("spcChannelName"));
    FORMAT.addField('T', "statistics", Lsres.get().getString("spcStatistics"));
  }

  @Override
  protected void processVariable(ServerContext con, VariableDefinition vd, DataRecord record, String field, ServerActionInput parameters) throws ContextException {
    // Other context types cannot supply statistics, so the action throws instead of showing an
    // empty table.
    if (!(con instanceof BaseServerContext)) {
      throw new UnsupportedOperationException();
    }
    ContextStatistics contextStatistics = ((BaseServerContext) con).getContextStatistics();
    // With no statistics the method returns without opening any dialog.
    if (contextStatistics == null) {
      return;
    }

    DataTable result = new DataTable(FORMAT);

    boolean showStatsForAllFields = field == null;
    if (showStatsForAllFields) {
      // show stat for all variable's fields

      Map<ChannelDefinition, Statistics> variableFieldStatsMap = contextStatistics.statisticsFor(vd.getName());
      for (ChannelDefinition channelDefinition : variableFieldStatsMap.keySet()) {
        DataTable rawStats = variableFieldStatsMap.get(channelDefinition).getRawStats();
        result.addRecord(new Object[]{channelDefinition.getName(), rawStats});
      }
    } else {
      // The channel is looked up by the field name alone, without the variable name; if no channel
      // exists the table stays empty.
      Statistics stats = contextStatistics.getStatisticsChannel(field);
      if (stats != null) {
        DataTable rawStats = stats.getRawStats();
        result.addRecord(new Object[]{field, rawStats});
      }
    }
    // Runs in both branches, so an empty table is still shown when nothing matched.
    getProcessor().editData(Lsres.get().getString("conViewRawStatistics"), result, false, true);
  }
}
