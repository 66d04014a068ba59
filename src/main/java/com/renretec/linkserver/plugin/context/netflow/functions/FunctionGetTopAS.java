/*
 * Ranks autonomous systems by traffic. It queries once on the source AS column and once on the
 * destination AS column, then sums both sides per AS number. execute joins the two raw result
 * lists and hands them to postProcessor, which merges rows with equal AS numbers through
 * QueryResult equality, sorts by bytes descending and trims to maxResults. Each surviving row
 * becomes an output record whose first column is the AS name from NetFlowHelper's AS map, or the
 * number as text when no entry exists. addValuesToRecord is then called with that record and the
 * request parameters.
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class FunctionGetTopAS extends NetFlowFunctionDefinition {
	
	public static final String NAME = "getTopAS";
	public static final String DESCRIPTION = "getTopAS";
	
	// output format fields
	public static final String FOF_AS_NAME = "countryName";
	
	public static TableFormat makeInputDataFormat() {
		
		return getFunctionInputDataFormat();
	}
	
	public static TableFormat makeOutputDataFormat() {
		
		TableFormat format = new TableFormat();
		
		// This column is text because it holds either a mapped AS name or the bare number. Its
		// reference editor takes its options from the binding added below.
		format.addField(FieldFormat.create(FOF_AS_NAME, 'S', Lres.get().getString("autonomousSystem")).setEditor("reference").setReadonly(true));
		
		format.addField(FieldFormat.create("bytes", 'L', Lres.get().getString("traffic")).setEditor("bytes").setReadonly(true));
		format.addField(FieldFormat.create("packets", 'L', Lres.get().getString("packets")).setReadonly(true));
		
		fillFormat(format);
		
		String context = "users.admin.dashboards.endpoint";
		// The options of the AS column are bound to a reference expression built for the endpoint
		// dashboards context.
		Binding b = new Binding(FOF_AS_NAME + "#options", getReferenceExpression(context));
		format.addBinding(b);
		
		return format;
	}
	
	public FunctionGetTopAS() {
		
		super(NAME, makeInputDataFormat(), makeOutputDataFormat(), DESCRIPTION);
		setImplementation(new FunctionImplementation() {
			
			@SuppressWarnings({ "rawtypes", "null" })
			@Override
			public DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException {
				
				NetFlowContextPlugin.LOGGER.debug("Start Function " + NAME);
				
				// Input parameters
				Integer maxCount = parameters.rec().getInt("maxResults");
				Date startTime = parameters.rec().getDate("startTime");
				Date stopTime = parameters.rec().getDate("endTime");
				Integer direction = parameters.rec().getInt("direction");
				
				String sortingField = "total";
				String selectedField = NetFlowHelper.prefixKey("srcas");
				// The first pass ranks source AS numbers by the total field.
				String querySelect = makeTopSelectQuery(direction, sortingField, selectedField);
				
				// Rows with AS 0 are excluded, and the trailing SQL_AND separates that condition
				// from the parameter conditions appended next. The where clause is rebuilt for the
				// destination pass because the excluded column changes.
				String where = NetFlowHelper.makeQueryWhere("", selectedField + "<>", 0) + " " + NetFlowHelper.SQL_AND;
				where = NetFlowHelper.makeQueryWhere(where, parameters);
				
				String suffix = String.format("GROUP BY %1$s ORDER BY %2$s DESC", selectedField, sortingField);
				
				// Both passes share the time range and maxCount; summing across the passes happens
				// only in postProcessor below.
				List multiResSrc = executeMultiQueryWithoutPostProcessor(querySelect, startTime, stopTime, maxCount, where, suffix);
				
				selectedField = NetFlowHelper.prefixKey("dstas");
				querySelect = makeTopSelectQuery(direction, sortingField, selectedField);
				
				where = NetFlowHelper.makeQueryWhere("", selectedField + "<>", 0) + " " + NetFlowHelper.SQL_AND;
				where = NetFlowHelper.makeQueryWhere(where, parameters);
				
				suffix = String.format("GROUP BY %1$s ORDER BY %2$s DESC", selectedField, sortingField);
				
				List multiResDst = executeMultiQueryWithoutPostProcessor(querySelect, startTime, stopTime, maxCount, where, suffix);
				
				DataTable result = new DataTable(getOutputFormat());
				
				// If either pass returns null, no partial table is built and the caller gets an
				// empty one.
				if (multiResSrc == null || multiResDst == null) {
					return result;
				}
				
				// addAll appends the destination rows onto the source list itself. Example: source
				// row (12, 500, 5) and destination row (12, 200, 2) merge into (12, 700, 7).
				multiResSrc.addAll(multiResDst);
				List multiRes = postProcessor(multiResSrc, maxCount);
				
				String strAS = null;
				Map<Object, String> autonomousSystems = NetFlowHelper.getASMap();
				
				for (Object o : multiRes) {
					
					Object[] keys = (Object[]) o;
					
					// The number as text is the fallback label; a matching map entry replaces it.
					strAS = ((Integer) keys[0]).toString();
					if (autonomousSystems.containsKey(keys[0])) {
						strAS = autonomousSystems.get(keys[0]);
					}
					
					// The shared parameters record is overwritten with each row's AS number before
					// addValuesToRecord receives it. After the loop, the record still holds the
					// last row's number.
					parameters.rec().setValue("as", (Integer) keys[0]);
					
					addValuesToRecord(result.addRecord(new Object[] { strAS, keys[1], keys[2] }), parameters);
				}
				
				return result;
			}
		});
	}
	
	@Override
	protected List postProcessor(List<List> multiRes, Integer maxCount) {
		
		// A null limit here lets the source and destination rows for one AS be summed before
		// maxCount trims the list.
		List list = super.postProcessor(multiRes, null);
		
		if (list.size() == 1) {
			
			return list;
		}
		
		List<QueryResult> queryResults = new ArrayList<QueryResult>();
		
		for (Object o : list) {
			
			QueryResult point = new QueryResult(o);
			// Duplicates are found by a linear scan using equals on the AS number. bytes and
			// packets must be non-null to be added.
			if (queryResults.contains(point)) {
				
				QueryResult old = queryResults.get(queryResults.indexOf(point));
				old.setBytes(old.getBytes() + point.getBytes());
				old.setPackets(old.getPackets() + point.getPackets());
			} else {
				
				queryResults.add(point);
			}
		}
		
		// Orders by bytes only, descending; ties keep their order because the sort is stable.
		Collections.sort(queryResults, new Comparator<QueryResult>() {
			
			@Override
			public int compare(QueryResult p1, QueryResult p2) {
				
				Long b1 = p1.getBytes();
				
				Long b2 = p2.getBytes();
				if (b2 > b1)
					return 1;
				if (b2 < b1)
					return -1;
				return 0;
			}
		});
		
		if (maxCount != null && queryResults.size() > maxCount) {
			
			// subList gives a view of the first maxCount merged rows, which is copied into res
			// below.
			queryResults = queryResults.subList(0, maxCount);
		}
		
		List<Object> res = new ArrayList<Object>();
		for (QueryResult queryResult : queryResults) {
			res.add(queryResult.toObject());
		}
		
		return res;
	}
	
	private class QueryResult {
		
		private final Integer as;
		private Long bytes;
		private Long packets;
		
		public QueryResult(Object o) {
			
			Object[] keys = (Object[]) o;
			// Positions 0 to 2 must be an Integer AS number and two Long counters, or the casts
			// fail.
			this.as = (Integer) keys[0];
			this.bytes = (Long) keys[1];
			this.packets = (Long) keys[2];
		}
		
		public Object toObject() {
			
			List<Object> list = new ArrayList<Object>();
			list.add(this.as);
			list.add(this.bytes);
			list.add(this.packets);
			return list.toArray();
		}
		
		@Override
		public int hashCode() {
			
			final int prime = 31;
			int result = 1;
			// The outer function object is part of the hash to match equals, which treats holders
			// from different function instances as unequal.
			result = prime * result + getOuterType().hashCode();
			result = prime * result + ((this.as == null) ? 0 : this.as.hashCode());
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
			if (!getOuterType().equals(other.getOuterType()))
				return false;
			if (this.as == null) {
				
				if (other.as != null)
					return false;
			} else
				if (!this.as.equals(other.as))
					return false;
			return true;
		}
		
		private FunctionGetTopAS getOuterType() {
			
			return FunctionGetTopAS.this;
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
	}
	
}
