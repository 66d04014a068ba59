/*
 * Returns the busiest source/destination address pairs in a time window, summing bytes and packets
 * per pair for the requested traffic direction. The constructor builds fixed input and output
 * table formats and installs an implementation that composes a grouped SQL query, runs it through
 * the inherited executeMultiQuery, and turns each returned row into an output record with host
 * names resolved through DnsHostResolver. The postProcessor override merges rows that repeat the
 * same address pair across partial results, sorts them by bytes descending and cuts the list to
 * the requested maximum. QueryResult is the mutable per-pair accumulator that the merge relies on.
 */
package com.renretec.linkserver.plugin.context.netflow.functions;

import com.renretec.aggregate.common.binding.Binding;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.FunctionImplementation;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.plugin.context.netflow.Lres;
import com.renretec.linkserver.plugin.context.netflow.NetFlowContextPlugin;
import com.renretec.linkserver.plugin.context.netflow.NetFlowHelper;
import com.renretec.linkserver.plugin.context.netflow.dns.DnsHostResolver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class FunctionGetTopConversations extends NetFlowFunctionDefinition
{

  public static final String NAME = "getTopConversations";
  public static final String DESCRIPTION = "getTopConversations";

  /**
   * Name of the first output column; the same text is the localization key for its label and the
   * prefix of the binding target "conversation#options".
   */
  public static final String FOF_CONVERSATION = "conversation";

  public static TableFormat makeInputDataFormat() {
    return getFunctionInputDataFormat();
  }

  public static TableFormat makeOutputDataFormat() {
    // The three fixed columns must stay first and in this order, because execute adds each record
    // as a three-element array of description, bytes and packets; fillFormat receives the format
    // only after they are in place.
    TableFormat format = new TableFormat();
    format.addField(FieldFormat.create(FOF_CONVERSATION, 'S', Lres.get().getString(FOF_CONVERSATION)).setEditor("reference").setReadonly(true));
    format.addField(FieldFormat.create("bytes", 'L', Lres.get().getString("traffic")).setEditor("bytes").setReadonly(true));
    format.addField(FieldFormat.create("packets", 'L', Lres.get().getString("packets")).setReadonly(true));
    fillFormat(format);
    String context = "users.admin.dashboards.endpoint";
    // Binds the option list of the conversation column to the reference expression that
    // getReferenceExpression builds for the dashboard context path above.
    Binding b = new Binding(FOF_CONVERSATION+"#options", getReferenceExpression(context));
    format.addBinding(b);
    return format;
  }

  public FunctionGetTopConversations()
  {
    super(NAME, makeInputDataFormat(), makeOutputDataFormat(), DESCRIPTION);

    setImplementation(new FunctionImplementation()
    {
      @Override
      public DataTable execute(final Context con, final FunctionDefinition def, final CallerController caller, final RequestController request, final DataTable parameters) throws ContextException
      {
        NetFlowContextPlugin.LOGGER.debug("Start Function getTopConversations");
        Integer maxCount = parameters.rec().getInt("maxResults");
        Date startTime = parameters.rec().getDate("startTime");
        Date stopTime = parameters.rec().getDate("endTime");
        Integer direction = parameters.rec().getInt("direction");

        // The alias for the summed byte column; makeSelectQuery and the ORDER BY suffix must use
        // the same text, or the sort would refer to a column the query does not define.
        String total = "total";
        String keySrc = NetFlowHelper.prefixKey("srcaddr");
        String keyDst = NetFlowHelper.prefixKey("dstaddr");

        String query = makeSelectQuery(direction, total, keySrc, keyDst);
        // The filter comes only from the caller's parameters, with no base condition of its own,
        // unlike the country query.
        String where = NetFlowHelper.makeQueryWhere(null, parameters);
        // Uses positional arguments, so for example the text becomes "GROUP BY <src key>, <dst
        // key> ORDER BY total DESC", and one row is produced for each address pair.
        String suffix = String.format("GROUP BY %2$s, %3$s ORDER BY %1$s DESC", total, keySrc, keyDst);

        List multiRes = executeMultiQuery(query, startTime, stopTime, maxCount, where, suffix);

        DataTable result = new DataTable(getOutputFormat());
        // A null result from the query layer yields an empty table with the output format, not an
        // exception.
        if(multiRes == null) return result;

        for (Object o : multiRes) {
          // Each row follows the select order: source key, destination key, summed bytes and
          // summed packets.
          Object[] keys = (Object[])o;

          String srcAddr = DnsHostResolver.get().getHostNameWithWidgets((String) keys[0]);
          String dstAddr = DnsHostResolver.get().getHostNameWithWidgets((String) keys[1]);

          // The resolved names are written into the caller's parameter record before
          // addValuesToRecord reads it, so the extra columns see this row's addresses; each
          // iteration overwrites the previous pair.
          parameters.rec().setValue("srcAddr", srcAddr);
          parameters.rec().setValue("dstAddr", dstAddr);

          // Fills the three fixed columns by position: the pair description built from the
          // resolved names, then keys[2] as bytes and keys[3] as packets.
          addValuesToRecord(result.addRecord(new Object[]{NetFlowHelper.getConversationDescription(srcAddr, dstAddr),keys[2], keys[3]}), parameters);

        }
        return result;
      }

      // Builds only the SELECT part; the packet sum has no alias and is found by its fourth
      // position in each row.
      public String makeSelectQuery(Integer direction, String total, String keySrc, String keyDst){
        String inBytes = NetFlowHelper.prefixKey("inbytes");
        String outBytes = NetFlowHelper.prefixKey("outbytes");
        String inPackets = NetFlowHelper.prefixKey("inpackets");
        String outPackets = NetFlowHelper.prefixKey("outpackets");

        if(direction == DIRECTION_IN){
          return String.format("SELECT %1$s, %2$s, SUM(%3$s) AS %4$s, SUM(%5$s)", keySrc, keyDst, inBytes, total, inPackets);
        }
        else
        if(direction == DIRECTION_OUT){
          return String.format("SELECT %1$s, %2$s, SUM(%3$s) AS %4$s, SUM(%5$s)", keySrc, keyDst, outBytes, total, outPackets);
        }else
        if(direction == DIRECTION_BOTH){
          // For both directions the sums add the two columns per row, giving text like "SELECT
          // <src>, <dst>, SUM(<inbytes> + <outbytes>) AS total, SUM(<inpackets> + <outpackets>)".
          return String.format("SELECT %1$s, %2$s, SUM(%3$s + %4$s) AS %5$s, SUM(%6$s + %7$s)", keySrc, keyDst, inBytes, outBytes, total, inPackets, outPackets);
        }else{
          NetFlowContextPlugin.LOGGER.error("Unknown direction type");
          // For any other direction value the error is logged and null is returned instead of a
          // query string.
          return null;
        }
      }
    });
  }

  @Override
  protected List postProcessor(List<List> multiRes, Integer maxCount) {
    List list = super.postProcessor(multiRes, null);
    if(list.size() == 1) return list;

    List<QueryResult> queryResults = new ArrayList<>();

    // contains and indexOf use QueryResult.equals, so rows with equal source and destination text
    // are folded together; for example (A, B, 100, 2) and (A, B, 50, 1) become (A, B, 150, 3).
    for(Object o : list){
      QueryResult point= new FunctionGetTopConversations.QueryResult(o);
      if(queryResults.contains(point)) {
        QueryResult old = queryResults.get(queryResults.indexOf(point));
        old.setBytes(old.getBytes() + point.getBytes());
        old.setPackets(old.getPackets() + point.getPackets());
      }else{
        queryResults.add(point);
      }
    }
    // Sorts by bytes in descending order, so with totals 150 and 90 the 150 pair comes first; rows
    // with equal bytes compare as equal.
    Collections.sort(queryResults, new Comparator<QueryResult>() {
      public int compare(QueryResult p1, QueryResult p2) {
        Long b1 = p1.getBytes();
        Long b2 = p2.getBytes();
        if(b2 > b1){
          return 1;
        }else
        if(b2 < b1){
          return -1;
        }else{
          return 0;
        }
      }
    });
    // The cut happens only after merging and sorting, so the kept rows are the largest merged
    // totals and not the largest partial ones.
    if(maxCount != null && queryResults.size() > maxCount) {
      queryResults = queryResults.subList(0, maxCount.intValue());
    }

    List<Object> res = new ArrayList<>();

    for (QueryResult queryResult : queryResults) {
      res.add(queryResult.toObject());
    }
    return res;
  }


  /**
   * Mutable accumulator for one address pair; identity is the source and destination only, while
   * bytes and packets are changed in place during merging.
   */
  private class QueryResult{
    //    0            1             2             3
    //   keySrc       keyDst        total      packets
    private final String src;
    private final String dst;
    private Long bytes;
    private Long packets;

    public QueryResult(Object o) {
      Object[] keys = (Object[])o;
      // String.valueOf turns the keys into text, so the pairs are compared by their string form.
      this.src = String.valueOf(keys[0]);
      this.dst = String.valueOf(keys[1]);
      this.bytes = (Long)keys[2];
      this.packets = (Long) keys[3];
    }

    public Object toObject(){
      List<Object> list = new ArrayList<>();
      list.add(src);
      list.add(dst);
      list.add(bytes);
      list.add(packets);
      return list.toArray();
    }

    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      // The enclosing function instance takes part in hashing and equality; all points in one
      // postProcessor call share it, so in practice only the addresses decide a match.
      result = prime * result + getOuter().hashCode();
      result = prime * result + ((src == null) ? 0 : src.hashCode());
      result = prime * result + ((dst == null) ? 0 : dst.hashCode());
      return result;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (getClass() != obj.getClass())
        return false;
      QueryResult other = (QueryResult) obj;
      if (!getOuter().equals(other.getOuter()))
        return false;
      if (src == null) {
        if (other.src != null)
          return false;
      } else if (!src.equals(other.src))
        return false;
      if (dst == null) {
        if (other.dst != null)
          return false;
      } else if (!dst.equals(other.dst))
        return false;
      return true;
    }


    Long getBytes() {
      return bytes;
    }

    void setBytes(Long bytes) {
      this.bytes = bytes;
    }

    Long getPackets() {
      return packets;
    }

    void setPackets(Long packets) {
      this.packets = packets;
    }

    private FunctionGetTopConversations getOuter() {
      return FunctionGetTopConversations.this;
    }

  }

}
