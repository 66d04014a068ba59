/*
 * Builds a ranking of source countries by traffic, returning a table of country code, bytes and
 * packets. execute turns the request parameters into select, where and suffix strings and passes
 * them to executeMultiQuery with the time range and result limit. postProcessor overrides the
 * inherited step: it sums rows that share a country code, sorts them by bytes descending and cuts
 * the list to the limit. QueryResult holds one row during that merge, and its equality on country
 * code is what drives the summing.
 */
package com.renretec.linkserver.plugin.context.netflow.functions;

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

public class FunctionGetSubTopSourceCountries extends NetFlowFunctionDefinition {
	
	public static final String NAME = "getSubTopSourceCountries";
	public static final String DESCRIPTION = "getSubTopSourceCountries";
	
	public static final String FOF_SRC_COUNTRY = "srcCountry";
	
	public static TableFormat makeInputDataFormat() {
		
		return getFunctionInputDataFormat();
	}
	
	public static TableFormat makeOutputDataFormat() {
		
		TableFormat format = new TableFormat();
		// The country is stored as an integer code. The selection values map codes to names, and
		// because they are extendable, codes outside that map can still be shown.
		format.addField(FieldFormat.create(FOF_SRC_COUNTRY, 'I', Lres.get().getString("country")).setSelectionValues(NetFlowHelper.getCountriesMap()).setExtendableSelectionValues(true).setReadonly(true));
		format.addField(FieldFormat.create("bytes", 'L', Lres.get().getString("traffic")).setEditor("bytes").setReadonly(true));
		format.addField(FieldFormat.create("packets", 'L', Lres.get().getString("packets")).setReadonly(true));
		
		return format;
	}
	
	public FunctionGetSubTopSourceCountries() {
		
		super(NAME, makeInputDataFormat(), makeOutputDataFormat(), DESCRIPTION);
		setImplementation(new FunctionImplementation() {
			
			@Override
			public DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException {
				
				NetFlowContextPlugin.LOGGER.debug("Start Function " + NAME);
				
				// Input parameters
				Integer maxCount = parameters.rec().getInt("maxResults");
				Date startTime = parameters.rec().getDate("startTime");
				Date stopTime = parameters.rec().getDate("endTime");
				Integer direction = parameters.rec().getInt("direction");
				parameters.rec().getString("sensor");
				parameters.rec().getInt("interface");
				String endpoint = parameters.rec().getString("endpoint");
				
				String sortingField = "total";
				// The select reads the prefixed source country column and ranks rows by the field
				// named in sortingField.
				String selectedField = NetFlowHelper.prefixKey("srccountry");
				String querySelect = makeSubTopSelectQuery(direction, sortingField, selectedField);
				
				// The where clause is assembled in order: the endpoint filter, then a condition
				// excluding source address 0, then SQL_AND, then the conditions taken from the
				// request parameters. The trailing SQL_AND sits between the address condition and
				// those parameter conditions.
				String where = makeWhereForEndpoint(endpoint);
				where = NetFlowHelper.makeQueryWhere(where, NetFlowHelper.prefixKey("srcaddr") + " <>", 0) + " " + NetFlowHelper.SQL_AND;
				where = NetFlowHelper.makeQueryWhere(where, parameters);
				
				// Rows are grouped by source address rather than by country, so one country can
				// come back in several rows; postProcessor sums them by country code.
				String suffix = "GROUP BY " + NetFlowHelper.prefixKey("srcaddr") + " ORDER BY " + sortingField + " DESC";
				
				List multiRes = executeMultiQuery(querySelect, startTime, stopTime, maxCount, where, suffix);
				
				DataTable result = new DataTable(getOutputFormat());
				// A null query result gives an empty table in the output format.
				if (multiRes == null) {
					
					return result;
				}
				
				for (Object o : multiRes) {
					
					Object[] keys = (Object[]) o;
					// Only the first three columns of each row are copied, in output order:
					// country, bytes, packets.
					result.addRecord(new Object[] { keys[0], keys[1], keys[2] });
				}
				
				return result;
			}
		});
	}
	
	@Override
	protected List postProcessor(List<List> multiRes, Integer maxCount) {
		
		// The inherited step gets a null limit, so the limit is applied only after same-country
		// rows are merged. Trimming before the merge could drop part of a country's total.
		List list = super.postProcessor(multiRes, null);
		
		// A single row needs no merging or sorting.
		if (list.size() == 1) {
			
			return list;
		}
		
		List<QueryResult> queryResults = new ArrayList<QueryResult>();
		
		for (Object o : list) {
			
			QueryResult point = new QueryResult(o);
			// contains and indexOf rely on QueryResult.equals, which compares only the country
			// code, so each row costs a linear scan. Example: rows (7, 100, 2), (3, 50, 1), (7,
			// 30, 1) become (7, 130, 3) and (3, 50, 1).
			if (queryResults.contains(point)) {
				
				QueryResult old = queryResults.get(queryResults.indexOf(point));
				old.setBytes(old.getBytes() + point.getBytes());
				old.setPackets(old.getPackets() + point.getPackets());
			} else {
				
				queryResults.add(point);
			}
		}
		
		// Sorts by bytes descending. Collections.sort is stable, so equal byte counts keep their
		// first-seen order. Byte values must be non-null because the comparisons unbox them.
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

		// With maxCount 1, the example above keeps only (7, 130, 3); a null limit keeps every
		// merged row.
		if (maxCount != null && queryResults.size() > maxCount){
			
			queryResults = queryResults.subList(0, maxCount);
		}
		
		List<Object> res = new ArrayList<Object>();
		for (QueryResult queryResult : queryResults){
			res.add(queryResult.toObject());
		}
		
		return res;
	}
	
	private class QueryResult {
		
		private final Integer countryId;
		private Long bytes;
		private Long packets;
		
		public QueryResult(Object o) {
			
			Object[] keys = (Object[]) o;
			// Row positions 0 to 2 must hold an Integer and two non-null Longs; otherwise these
			// casts, or the later additions, throw.
			this.countryId = (Integer) keys[0];
			this.bytes = (Long) keys[1];
			this.packets = (Long) keys[2];
		}
		
		public Object toObject(){
			
			List<Object> list = new ArrayList<Object>();
			list.add(this.countryId);
			list.add(this.bytes);
			list.add(this.packets);
			return list.toArray();
		}
		
		@Override
		public int hashCode() {
			
			final int prime = 31;
			int result = 1;
			// The hash mixes in the enclosing function object, matching equals, which requires
			// both holders to belong to the same outer instance.
			result = prime * result + getOuterType().hashCode();
			result = prime * result + ((this.countryId == null) ? 0 : this.countryId.hashCode());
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
			// Two null country codes count as equal, so all rows without a country merge into one.
			if (this.countryId == null) {
				
				if (other.countryId != null)
					return false;
			} else
				if (!this.countryId.equals(other.countryId))
					return false;
			return true;
		}
		
		private FunctionGetSubTopSourceCountries getOuterType() {
			
			return FunctionGetSubTopSourceCountries.this;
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
