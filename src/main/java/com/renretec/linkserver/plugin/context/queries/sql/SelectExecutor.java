/*
 * Runs a SELECT over context data by first building temporary SQL tables from the statement's
 * context descriptors, then filling them and querying them. executeQuery drives the sequence:
 * createTables derives each table's columns with getFields and populateStaticFields and creates it
 * through TableHelper, DataPump fills the tables using the same column map, and the rewritten
 * select then runs over them on the same connection. The per-query DataCache and the SQLWarnings
 * list are shared by every step, and each phase adds its elapsed time to the warnings. dropTables
 * removes the tables afterwards and must be called separately by the owner of the connection.
 */
package com.renretec.linkserver.plugin.context.queries.sql;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.plugin.context.queries.sql.model.ContextDescriptor;
import com.renretec.linkserver.plugin.context.queries.sql.model.ContextFieldReference;
import com.renretec.linkserver.plugin.context.queries.sql.model.ContextMemberReference;
import com.renretec.linkserver.plugin.context.queries.sql.model.SelectStatement;
import com.renretec.linkserver.query.TypeMapper;
import com.renretec.linkserver.query.TypeMapper.Type;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SelectExecutor extends Executor {
	
	private final SelectStatement selectStatement;

	public SelectExecutor(SelectStatement statement) {
		if (statement == null) {
			throw new IllegalArgumentException("SelectStatement is null");
		}
		this.selectStatement = statement;
	}

	/**
	 * The order of steps is fixed: the tables must exist before DataPump inserts into them, and
	 * the transformed select can only run once they hold data.
	 */
	@Override
	public ResultSet executeQuery(CallerController caller, Connection conn, Object... params) throws SQLException {
		try {
			// Keyed by table name and kept in descriptor order. createTables fills it, and
			// DataPump reads it to know which columns each table has.
			Map<String, Map<String, ContextFieldReference>> tableInfo = new LinkedHashMap<String, Map<String, ContextFieldReference>>();
			// A new cache is made for every execution so that context data is not reused between
			// queries, while an existing warnings list is kept and added to.
			dataCache = new DataCache();
			if (warnings == null) {
				warnings = new SQLWarnings();
			}
			long startTime = System.currentTimeMillis();    
			createTables(caller, conn, tableInfo);
			warnings.addWarning("Created temporary tables in " + (System.currentTimeMillis() - startTime) + " ms");
			Log.QUERIES.debug("Retrieving data from contexts");
			startTime = System.currentTimeMillis();
			DataPump.pump(conn, selectStatement.getContextDescriptors(), dataCache, tableInfo, warnings, caller);
			warnings.addWarning("Filled temporary tables in " + (System.currentTimeMillis() - startTime) + " ms");
			String transformedSelect = selectStatement.getTransformedSelect();
			Log.QUERIES.debug("Executing transformed select statement: \n" + transformedSelect);
			startTime = System.currentTimeMillis();
			ResultSet rs = prepareAndExecuteStatement(conn, transformedSelect, params);
			warnings.addWarning("Executed query in " + (System.currentTimeMillis() - startTime) + " ms");
			// Callers receive a ResultSet proxy whose calls go through ResultSetInvocationHandler
			// rather than the driver's result set itself.
			ResultSetInvocationHandler invocationHandler = new ResultSetInvocationHandler(rs);
			ResultSet proxyResultSet = (ResultSet) Proxy.newProxyInstance(ResultSet.class.getClassLoader(), new Class[]{ResultSet.class}, invocationHandler);
			return proxyResultSet;
		} catch (SQLException ex) {
			// An SQLException keeps its SQL state and vendor code. Any other exception, such as a
			// ContextException, is turned into an SQLException that carries only its message and
			// cause.
			throw new SQLException(MessageFormat.format(Lsres.get().getString("sqlErrExecutingTransformed"), selectStatement.getTransformedSelect()) + ex.getMessage(), ex.getSQLState(), ex.getErrorCode(), ex);
		} catch (Exception ex) {
			throw new SQLException(MessageFormat.format(Lsres.get().getString("sqlErrExecutingTransformed"), selectStatement.getTransformedSelect()) + ex.getMessage(), ex);
		}
	}

	private ResultSet prepareAndExecuteStatement(Connection conn, String transformedSelect, Object... params) throws SQLException {
		try {
			PreparedStatement pst = conn.prepareStatement(transformedSelect);
			// JDBC parameters are numbered from 1, so params[0] binds to the first '?'. Timestamps
			// and strings use their typed setters, and anything else, including null, goes to
			// setObject.
			for (int i = 0; i < params.length; i++) {
				if (params[i] instanceof Timestamp) {
					pst.setTimestamp(i+1, (Timestamp) params[i]);
				} else if (params[i] instanceof String) {
					pst.setString(i+1, (String) params[i]);
				} else {
					pst.setObject(i+1, params[i]);
				}
			}
			return pst.executeQuery();
		} catch (SQLException ex) {
			throw new SQLException(MessageFormat.format(Lsres.get().getString("sqlErrExecutingTransformed"), transformedSelect) + ex.getMessage(), ex.getSQLState(), ex.getErrorCode(), ex);
		}
	}

	/**
	 * Several descriptors can name the same table. Only the first of them defines the columns, and
	 * the later ones are skipped by the check below.
	 */
	private void createTables(CallerController caller, Connection conn, Map<String, Map<String, ContextFieldReference>> tableInfo) throws ContextException, SQLException {
		List<ContextDescriptor> contextDescriptors = selectStatement.getContextDescriptors();
		for (ContextDescriptor cd : contextDescriptors) {
			String tableName = cd.getTableName();
			if (tableInfo.containsKey(tableName)) {
				continue;
			}
			Map<String, ContextFieldReference> fields = getFields(cd, dataCache, warnings, caller);
			// Explicit columns are compared ignoring case because getCreateDDL uppercases every
			// column name, so "u$Name" and "U$NAME" would become the same column.
			for (String column : cd.getExplicitColumns()) {
				String fullColumnName = cd.getAlias() + "$" + column;
				boolean exists = false;
				for (String key : fields.keySet()) {
					if (key.equalsIgnoreCase(fullColumnName)) {
						exists = true;
						break;
					}
				}
				if (!exists) {
					// An explicit column that no context field supplies is still created, as
					// VARCHAR, so the transformed select can refer to it.
					fields.put(fullColumnName, new ContextFieldReference(Type.VARCHAR));
				}
			}
			TableHelper.createTable(conn, tableName, fields);
			// The map is recorded only after CREATE TABLE succeeds. If creation fails, DataPump
			// never sees that table.
			tableInfo.put(tableName, fields);
		}
	}


	@Override
	public void dropTables(Connection conn) throws SQLException {
		List<ContextDescriptor> contextDescriptors = selectStatement.getContextDescriptors();
		for (ContextDescriptor cd : contextDescriptors) {
			String tableName = cd.getTableName();
			try {
				TableHelper.dropTable(conn, tableName);
			} catch (Exception ex) {
				Log.QUERIES.warn("Error dropping table during query execution cleanup: " + tableName, ex);
			}
		}
	}

	/**
	 * Builds the column map for one descriptor. There are three bookkeeping columns first, then
	 * one column per field named alias$member$field. For example, alias "u", member "info" and
	 * field "name" give "U$INFO$NAME".
	 */
	private static Map<String, ContextFieldReference> getFields(ContextDescriptor cd, DataCache dataCache, SQLWarnings warnings, CallerController callerController) throws ContextException {
		Set<ContextMemberReference> members = cd.getMembers();	  
		LinkedHashMap<String, ContextFieldReference> fields = new LinkedHashMap<String, ContextFieldReference>();
		// CONTEXT_ID and PARENT_ID share this one reference with a forced index, so TableHelper
		// creates an index on both columns.
		ContextFieldReference ref = new ContextFieldReference(Type.VARCHAR);
		ref.setForceIndex(true);
		fields.put(cd.getAlias() + "$" + "CONTEXT_ID", ref);	    
		fields.put(cd.getAlias() + "$" + "PARENT_ID", ref);
		fields.put(cd.getAlias() + "$" + "RECORD_INDEX", new ContextFieldReference(Type.INTEGER));
		// This must run before the loop below: it marks members as wrapped and adds the field
		// references that the loop reads.
		populateStaticFields(cd, dataCache, warnings, callerController);
		for (ContextMemberReference member : members) {
			Set<ContextFieldReference> contextFields = member.getFields();
			// A wrapped member gets a single CLOB column named alias$member, which holds the whole
			// data table instead of one column per field.
			if (member.isWrapped()) {
				String columnName = cd.getAlias() + "$" + member.getName();
				fields.put(columnName.toUpperCase(), new ContextFieldReference(Type.CLOB));
				continue;
			}
			for (ContextFieldReference fieldRef : contextFields) {
				String columnName = cd.getAlias() + "$" + member.getName() + "$" + fieldRef.getName();		
				fields.put(columnName.toUpperCase(), fieldRef);
			}
		}
		return fields;
	}
	
	/**
	 * Decides how each member of a descriptor is stored and gives every unwrapped member its typed
	 * field references.
	 */
	private static void populateStaticFields(ContextDescriptor cd, DataCache dataCache, SQLWarnings warnings, CallerController callerController) throws ContextException {
		Set<ContextMemberReference> members = cd.getMembers();
		// With only one member, nothing is ever wrapped, and its fields always become separate
		// columns even when it has several records.
		boolean multipleMembers = members.size() > 1;
		for (ContextMemberReference member : members) {
			boolean useWrappedDatatable = false;
			if (multipleMembers) {
				useWrappedDatatable = !ContextHelper.isSingleRecFormat(cd, member, dataCache, warnings, callerController);
			}
			if (useWrappedDatatable) {
				member.setWrapped(true);
				continue;
			} 
			Map<String, Set<FieldFormat>> fieldVariants = ContextHelper.getFieldDefinitions(cd, member, dataCache, warnings, callerController);
			for (Map.Entry<String, Set<FieldFormat>> entry : fieldVariants.entrySet()) {
				String fieldName = entry.getKey();
				Set<FieldFormat> fieldFormats = entry.getValue();
				ContextFieldReference fieldRef = new ContextFieldReference(fieldName);
				// A field seen with several formats, such as two records that disagree on its
				// type, falls back to VARCHAR and keeps no format.
				if (fieldFormats.size() != 1) {
					fieldRef.setType(Type.VARCHAR);
				} else {
					FieldFormat fieldFormat = fieldFormats.iterator().next();
					char typeChar = fieldFormat.getType();
					Type type = TypeMapper.getSqlTypeForFieldFormat(typeChar);
					// A type character that TypeMapper cannot map also becomes VARCHAR.
					if (type == null) {
						fieldRef.setType(Type.VARCHAR);
					} else {
						fieldRef.setType(type);
					}
					// The format is kept so that getCreateDDL can index key fields.
					fieldRef.setFormat(fieldFormat);
				}
				member.addField(fieldRef);
			}
		}
	}
	
	public SelectStatement getSelectStatement() {
		return selectStatement;
	}
}
