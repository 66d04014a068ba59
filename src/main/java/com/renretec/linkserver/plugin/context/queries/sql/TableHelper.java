/*
 * Generates and runs the DDL for the temporary query tables, and builds INSERT statements for
 * filling them. Each DDL batch is a LinkedHashMap from statement text to a flag, and executeDDL
 * runs the entries in insertion order. A true flag makes a failure abort with an SQLException,
 * while a false flag only logs it. Table and column names are uppercased with the English locale,
 * so the result does not depend on the JVM's default locale.
 */
package com.renretec.linkserver.plugin.context.queries.sql;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.linkserver.plugin.context.queries.sql.model.ContextFieldReference;
import com.renretec.linkserver.query.TypeMapper;
import com.renretec.linkserver.query.TypeMapper.Type;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public abstract class TableHelper {
	public static void createTable(Connection conn, String name, Map<String, ContextFieldReference> columns) throws SQLException {
		Map<String, Boolean> ddl = getCreateDDL(name.toUpperCase(Locale.ENGLISH), columns);
		executeDDL(conn, ddl);
	}
	
	public static void dropTable(Connection conn, String name) throws SQLException {
		Map<String, Boolean> ddl = getDropDDL(name.toUpperCase(Locale.ENGLISH));
		executeDDL(conn, ddl);		
	}
	
	/**
	 * Only the field names are quoted, not the table name. For example, table T with fields a and
	 * b gives INSERT INTO T ("a", "b") VALUES (?, ?), with one placeholder per field in iteration
	 * order.
	 */
	public static String getInsertSQL(String tableName, Set<String> fields) {
		StringBuffer fieldList = new StringBuffer();
		StringBuffer parameterList = new StringBuffer();
		Iterator<String> i = fields.iterator();
		while (i.hasNext()) {
			String field = i.next();
			fieldList.append('\"');
			fieldList.append(field);
			fieldList.append('\"');
			parameterList.append('?');
			if (i.hasNext()) {
				fieldList.append(", ");
				parameterList.append(", ");
			}
		}
		return "INSERT INTO " + tableName + " (" + fieldList + ") VALUES (" + parameterList + ")";
	}
	
	private static void executeDDL(Connection conn, Map<String, Boolean> ddl) throws SQLException {
		for (Map.Entry<String, Boolean> entry : ddl.entrySet()) {
			String query = entry.getKey();
			PreparedStatement pst = null;
			try {
				Log.QUERIES.debug("Executing DDL statement: " + query);
				pst = conn.prepareStatement(query);
				pst.execute();
			} catch (SQLException ex) {
				String msg = "Error executing DDL '" + query + "': " + ex.getMessage();
				if (entry.getValue()) {
					throw new SQLException(msg, ex.getSQLState(), ex.getErrorCode(), ex);
				} else {
					Log.QUERIES.warn(msg, ex);
				}
			} finally {
				if (pst != null) {
					pst.close();
				}
			}
		}
	}
	
	/**
	 * Column names are quoted after being uppercased, so the select must refer to them in
	 * uppercase form, or unquoted so the database folds them.
	 */
	private static Map<String, Boolean> getCreateDDL(String name, Map<String, ContextFieldReference> columns) {
		Map<String, Boolean> ddl = new LinkedHashMap<String, Boolean>();
		StringBuffer table = new StringBuffer();
		table.append("CREATE TABLE ");
		table.append(name.toUpperCase(Locale.ENGLISH));
		table.append("(\n");
		Iterator<Map.Entry<String, ContextFieldReference>> i = columns.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry<String, ContextFieldReference> entry = i.next();
			String fieldName = entry.getKey();
			Type type = entry.getValue().getType();
			String sqlType = TypeMapper.getSqlStringForType(type);
			table.append("    \"");
			table.append(fieldName.toUpperCase(Locale.ENGLISH));
			table.append("\"    ");
			table.append(sqlType);
			if (i.hasNext()) {
				table.append(", \n");
			} else {
				table.append("\n");
			}
		}
		table.append(")");
		// Failing to create the table is fatal, and it is put first so the indexes below run after
		// it.
		ddl.put(table.toString(), true);
		// Create indexes.
		int indexCounter = 0;
		for (Map.Entry<String, ContextFieldReference> entry : columns.entrySet()) {
			FieldFormat format = entry.getValue().getFormat();
			// A column gets an index when its reference forces one, as CONTEXT_ID and PARENT_ID
			// do, or when its field format is a key field.
			if (entry.getValue().isForceIndex() || (format != null && format.isKeyField())) {
				StringBuffer index = new StringBuffer();
				index.append("CREATE INDEX ");
				index.append(name.toUpperCase(Locale.ENGLISH) + "_" + String.valueOf(indexCounter));
				index.append(" ON ");
				index.append(name.toUpperCase(Locale.ENGLISH));
				index.append("(\"");
				index.append(entry.getKey().toUpperCase(Locale.ENGLISH));
				index.append("\")");
				// An index that cannot be created only logs a warning, and the table stays usable.
				ddl.put(index.toString(), false);
			}
			// The counter advances for every column, not only indexed ones, so an index name shows
			// the column's position. For example, the first column of T gets index T_0.
			indexCounter++;
		}
		return ddl;		
	}
	
	private static Map<String, Boolean> getDropDDL(String name) { 
		StringBuffer ddl = new StringBuffer();
		ddl.append("DROP TABLE ");
		ddl.append(name);
		// Dropping uses CASCADE, and a failure here is raised to the caller, which in dropTables
		// only logs it.
		ddl.append(" CASCADE");
		return Collections.singletonMap(ddl.toString(), true);
	}


}
