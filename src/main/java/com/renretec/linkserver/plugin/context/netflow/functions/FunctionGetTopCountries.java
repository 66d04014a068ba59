/*
 * Returns the countries with the most traffic in a time window, counting a country both when it is
 * the flow source and when it is the destination. The implementation runs two grouped queries,
 * first by source country and then by destination country, each excluding rows whose country code
 * is 0, and fetches both without post-processing. Their results are concatenated and passed to the
 * overridden postProcessor, which adds up bytes and packets per country code, sorts by bytes
 * descending and applies the maximum count. Codes are turned into names through NetFlowHelper's
 * country map, and QueryResult serves as the per-country accumulator.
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

public class FunctionGetTopCountries extends NetFlowFunctionDefinition {

	public static final String NAME = "getTopCountries";
	public static final String DESCRIPTION = "getTopCountries";

	/**
	 * Name of the first output column and the prefix of its options binding target.
	 */
	public static final String FOF_COUNTRY_NAME = "countryName";

	public static TableFormat makeInputDataFormat() {
		return getFunctionInputDataFormat();
	}

	public static TableFormat makeOutputDataFormat() {
		// The country name, bytes and packets columns come first, matching the three-element
		// arrays that execute passes to addRecord; fillFormat is called only after them.
		TableFormat format = new TableFormat();
		format.addField(FieldFormat.create(FOF_COUNTRY_NAME, 'S',
				Lres.get().getString("country")).setEditor("reference").setReadonly(true));
		format.addField(FieldFormat.create("bytes", 'L',
				Lres.get().getString("traffic")).setEditor("bytes").setReadonly(true));
		format.addField(FieldFormat.create("packets", 'L',
				Lres.get().getString("packets")).setReadonly(true));
		fillFormat(format);
		String context = "users.admin.dashboards.endpoint";
		Binding b = new Binding(FOF_COUNTRY_NAME + "#options", getReferenceExpression(context));
		format.addBinding(b);
		return format;
	}

	public FunctionGetTopCountries() {
		super(NAME, makeInputDataFormat(), makeOutputDataFormat(), DESCRIPTION);

		setImplementation(new FunctionImplementation() {
			@Override
			public DataTable execute(final Context con, final FunctionDefinition def, final CallerController caller,
					final RequestController request, final DataTable parameters) throws ContextException {
				NetFlowContextPlugin.LOGGER.debug("Start Function getTopCountries");
				Integer maxCount = parameters.rec().getInt("maxResults");
				Date startTime = parameters.rec().getDate("startTime");
				Date stopTime = parameters.rec().getDate("endTime");
				Integer direction = parameters.rec().getInt("direction");

				String total = "total";
				// The first pass groups by source country; key, querySelect, where and suffix are
				// reused for the destination pass below.
				String key = NetFlowHelper.prefixKey("srccountry");
				String querySelect = makeTopSelectQuery(direction, total, key);
				// The base condition excludes country code 0 and ends with the SQL AND keyword, so
				// the filters built from the parameters are joined to it.
				String where = NetFlowHelper.makeQueryWhere("", key + "<>", 0) + " " + NetFlowHelper.SQL_AND;
				where = NetFlowHelper.makeQueryWhere(where, parameters);
				String suffix = String.format("GROUP BY %1$s ORDER BY %2$s DESC", key, total);

				// Fetched without post-processing so that rows from both passes can be merged
				// together; maxCount limits each pass, and the merge then applies it again.
				List multiResSrc = executeMultiQueryWithoutPostProcessor(querySelect, startTime, stopTime,
						maxCount, where, suffix);

				key = NetFlowHelper.prefixKey("dstcountry");
				querySelect = makeTopSelectQuery(direction, total, key);
				where = NetFlowHelper.makeQueryWhere("", key + "<>", 0) + " " + NetFlowHelper.SQL_AND;
				where = NetFlowHelper.makeQueryWhere(where, parameters);
				suffix = String.format("GROUP BY %1$s ORDER BY %2$s DESC", key, total);

				List multiResDst = executeMultiQueryWithoutPostProcessor(querySelect, startTime, stopTime,
						maxCount, where, suffix);

				DataTable result = new DataTable(getOutputFormat());
				// If either pass returns null, an empty table is returned even if the other pass
				// had rows.
				if (multiResSrc == null || multiResDst == null)
					return result;

				// Concatenates both passes, so a country with 100 bytes as source and 40 bytes as
				// destination ends as one row with 140 bytes after postProcessor.
				multiResSrc.addAll(multiResDst);
				List multiRes = postProcessor(multiResSrc, maxCount);

				Map<Object, String> countries = NetFlowHelper.getCountriesMap();

				for (Object o : multiRes) {
					Object[] keys = (Object[]) o;

					// Each merged row is country code, bytes and packets; the code is cast to
					// Integer, matching the QueryResult layout.
					Integer country = (Integer) keys[0];

					String strCountry = country.toString();
					// When the country map has no entry for the code, the number itself is shown
					// as text.
					if (countries.containsKey(country)) {
						strCountry = countries.get(country);
					}

					// The numeric code, not the displayed name, is written into the caller's
					// parameter record before addValuesToRecord reads it; each row overwrites the
					// previous value.
					parameters.rec().setValue("country", country);

					addValuesToRecord(result.addRecord(new Object[] { strCountry, keys[1], keys[2] }), parameters);

				}
				return result;
			}
		});
	}

	@Override
	protected List postProcessor(List<List> multiRes, Integer maxCount) {
		// The parent runs with no limit so nothing is cut before merging; a single row is returned
		// at once, since there is nothing to merge.
		List list = super.postProcessor(multiRes, null);
		if (list.size() == 1)
			return list;

		List<QueryResult> queryResults = new ArrayList<>();

		// Rows with an equal country code are folded into the first occurrence by summing bytes
		// and packets, found with a linear search through contains and indexOf.
		for (Object o : list) {
			QueryResult point = new FunctionGetTopCountries.QueryResult(o);
			if (queryResults.contains(point)) {
				QueryResult old = queryResults.get(queryResults.indexOf(point));
				old.setBytes(old.getBytes() + point.getBytes());
				old.setPackets(old.getPackets() + point.getPackets());
			} else {
				queryResults.add(point);
			}
		}
		// Sorts by summed bytes, largest first; rows with equal bytes compare as equal.
		Collections.sort(queryResults, new Comparator<QueryResult>() {
			public int compare(QueryResult p1, QueryResult p2) {
				Long b1 = p1.getBytes();
				Long b2 = p2.getBytes();
				if (b2 > b1) {
					return 1;
				} else if (b2 < b1) {
					return -1;
				} else {
					return 0;
				}
			}
		});
		// The limit is applied to the merged and sorted totals, so source and destination traffic
		// both count toward a country's rank.
		if (maxCount != null && queryResults.size() > maxCount) {
			queryResults = queryResults.subList(0, maxCount.intValue());
		}

		List<Object> res = new ArrayList<>();

		for (QueryResult queryResult : queryResults) {
			res.add(queryResult.toObject());
		}
		return res;
	}

	/**
	 * Mutable accumulator keyed by country code alone; keys hold code, bytes and packets in that
	 * order, and toObject writes them back in the same order.
	 */
	private class QueryResult {
		private final Integer country;
		private Long bytes;
		private Long packets;

		public QueryResult(Object o) {
			Object[] keys = (Object[]) o;
			this.country = (Integer) keys[0];
			this.bytes = (Long) keys[1];
			this.packets = (Long) keys[2];
		}

		public Object toObject() {
			List<Object> list = new ArrayList<>();
			list.add(country);
			list.add(bytes);
			list.add(packets);
			return list.toArray();
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// The enclosing instance takes part in hashing and equality; every point in one
			// postProcessor call shares it, so only the country code decides a match.
			result = prime * result + getOuter().hashCode();
			result = prime * result + ((country == null) ? 0 : country.hashCode());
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
			if (country == null) {
				if (other.country != null)
					return false;
			} else if (!country.equals(other.country))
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

		private FunctionGetTopCountries getOuter() {
			return FunctionGetTopCountries.this;
		}

	}

}
