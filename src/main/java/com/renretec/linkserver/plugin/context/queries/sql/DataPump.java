/*
 * Copies data read from server contexts into temporary SQL tables through JDBC batch inserts. pump
 * works through each context descriptor: it builds an INSERT over the descriptor's uppercased
 * column list, then lets fillFromContexts read every member (a variable or a function result) of
 * each matching context, taking it from the data cache when one is stored there. Parameters are
 * bound by position: context path, parent path and record index first, then data columns found by
 * their place in the ordered field map. Before each batch entry any unbound parameter is set to
 * NULL. Missing contexts and failing getters become warnings instead of errors.
 */
package com.renretec.linkserver.plugin.context.queries.sql;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.encoding.ClassicEncodingSettings;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.plugin.context.queries.sql.model.ContextDescriptor;
import com.renretec.linkserver.plugin.context.queries.sql.model.ContextFieldReference;
import com.renretec.linkserver.plugin.context.queries.sql.model.ContextMemberReference;
import com.renretec.linkserver.plugin.context.queries.sql.model.FunctionMemberReference;
import com.renretec.linkserver.query.TypeMapper;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.hsqldb.jdbc.JDBCPreparedStatement;

abstract class DataPump {

    /**
     * Joins alias, member and field into column names: alias t, member status and field value give
     * t$status$value, and a wrapped table gives t$status.
     */
    public static final String SEPARATOR = "$";
    public static final String CONTEXT_ID_COLUMN = "CONTEXT_ID";
    public static final String PARENT_ID_COLUMN = "PARENT_ID";
    public static final String RECORD_INDEX_COLUMN = "RECORD_INDEX";
    /**
     * These fixed JDBC positions are bound by setupSpecialFields, so the table's field map must
     * list the context id, parent id and record index columns first, in that order.
     */
    private static final int CONTEXT_ID_FIELD_INDEX = 1;
    private static final int PARENT_ID_FIELD_INDEX = 2;
    private static final int RECORD_INDEX_FIELD_INDEX = 3;

    /**
     * Returns the sum of update counts the driver reports across all descriptors' batches.
     */
    public static int pump(Connection conn, List<ContextDescriptor> descriptors, DataCache dataCache, Map<String, Map<String, ContextFieldReference>> tableInfo, SQLWarnings warnings, CallerController callerController) throws SQLException, ContextException {
        int totalInsertCount = 0;
        for (ContextDescriptor cd : descriptors) {
            Map<String, TypeMapper.Type> fields = tableInfoToUpperCase(tableInfo, cd);
            List<Context> contexts = cd.getContexts(Server.getContextManager(), callerController);
            // An empty match only adds a warning; the statement is still prepared, nothing is
            // batched, and the count for this descriptor stays zero.
            if (contexts.isEmpty()) {
                SQLWarning warning = new SQLWarning(Lsres.get().getString("sqlWarnMissingContext"), SQLWarning.Type.MISSING_CONTEXT, cd.getContextMask());
                warnings.addWarning(warning);
            }
            // Column order follows the LinkedHashMap key order, which getCurrentFieldIndex relies
            // on to turn a column name into a parameter position.
            String insertSql = TableHelper.getInsertSQL(cd.getTableName(), fields.keySet());
            Set<ContextMemberReference> members = cd.getMembers();
            PreparedStatement pst = null;
            try {
                pst = conn.prepareStatement(insertSql);
                int insertCount = fillFromContexts(pst, contexts, cd.getAlias(), members, dataCache, warnings, fields, callerController);
                // executeBatch runs only when at least one row was added.
                if (insertCount > 0) {
                    int res[] = pst.executeBatch();
                    int sum = 0;
                    for (int i = 0; i < res.length; i++) {
                        sum += res[i];
                    }
                    warnings.addWarning(new SQLWarning("Inserted " + sum + " records into temporary table " + cd.getTableName(), SQLWarning.Type.DEBUG, cd.getContextMask()));
                    totalInsertCount += sum;
                }
            } catch (SQLException ex) {
                // Adds the SQL text to the message while keeping the SQLState and the original
                // exception as cause.
                throw new SQLException("Error executing insert operation '" + insertSql + "': " + ex.getMessage(), ex.getSQLState(), ex);
            } finally {
                if (pst != null) {
                    pst.close();
                }
            }
        }
        return totalInsertCount;
    }

    /**
     * Builds an insertion-ordered map from column name to type. Locale.ENGLISH keeps case mapping
     * independent of the default locale. A table missing from tableInfo yields an empty map.
     */
    private static Map<String, TypeMapper.Type> tableInfoToUpperCase(Map<String, Map<String, ContextFieldReference>> tableInfo, ContextDescriptor cd) {
        Map<String, ContextFieldReference> fieldInfo = tableInfo.get(cd.getTableName());
        if (fieldInfo == null) {
            fieldInfo = Collections.emptyMap();
        }
        Map<String, TypeMapper.Type> fields = new LinkedHashMap<String, TypeMapper.Type>();
        for (Map.Entry<String, ContextFieldReference> entry : fieldInfo.entrySet()) {
            fields.put(entry.getKey().toUpperCase(Locale.ENGLISH), entry.getValue().getType());
        }
        return fields;
    }

    /**
     * Returns the number of rows added to the batch. With a single member each record becomes its
     * own row; with several members each context becomes one row holding all members' columns.
     */
    protected static int fillFromContexts(PreparedStatement pst, List<Context> contexts, String alias, Set<ContextMemberReference> members, DataCache dataCache,
            SQLWarnings warnings, Map<String, TypeMapper.Type> fields, CallerController callerController) throws ContextException, SQLException {
        int insertCount = 0;
        for (Context context : contexts) {
            DataTable data = null;
            boolean multiEntityContextReference = members.size() > 1;
            boolean hasDataRecords = false;
            for (ContextMemberReference member : members) {
                String memberName = member.getName();
                boolean isFunction = member instanceof FunctionMemberReference;
                // A cached table is used as is; only on a cache miss is the function called or the
                // variable read.
                data = dataCache.get(context.getPath(), member);
                if (data == null) {
                    try {
                        if (isFunction) {
                            FunctionMemberReference fRef = (FunctionMemberReference) member;
                            data = ContextHelper.callFunction(context, fRef.getName(), fRef.getParameters(), callerController);
                        } else if (context.getVariableDefinition(memberName) != null) {
                            data = context.getVariable(memberName, callerController);
                        }
                    } catch (Exception ex) {
                        SQLWarning warning = new SQLWarning(Lsres.get().getString("sqlWarnGetterException") + member.getName(), SQLWarning.Type.GETTER_EXCEPTION, context.getPath());
                        warning.setCause(ex);
                        warnings.addWarning(warning);
                    }
                }

                // In multi-member mode a table that is not single-record cannot spread across one
                // row, so it is stored whole as an encoded string in the alias$member column.
                boolean wrappedDatatable = multiEntityContextReference && data != null && !data.getFormat().isSingleRecord();
                if (wrappedDatatable) {
                    if (!member.isWrapped()) {
                        // Such a member must be marked wrapped by the query model; otherwise the
                        // state is treated as impossible.
                        throw new AssertionError();
                    }
                    String fullFieldName = alias + SEPARATOR + member.getName();
                    int currentFieldIndex = getCurrentFieldIndex(fields, fullFieldName);
                    if (data == null) {
                        pst.setNull(currentFieldIndex, Types.NULL);
                    } else {
                        pst.setString(currentFieldIndex, data.encode(new ClassicEncodingSettings(false)));
                        setupSpecialFields(pst, context, 0, data.getFormat(), null);
                        hasDataRecords = true;
                    }
                } else {
                    Set<ContextFieldReference> fieldRefs = member.getFields();
                    int recordIndex = 0;
                    // Every chosen field of every record is bound; in multi-member mode only
                    // single-record tables reach this branch.
                    if (data != null && data.getRecordCount() > 0) {
                        for (DataRecord dataRecord : data) {
                            for (ContextFieldReference fieldRef : fieldRefs) {
                                String fullFieldName = alias + SEPARATOR + member.getName() + SEPARATOR + fieldRef.getName();
                                // The record index is bound only when the record format has this
                                // field.
                                setupSpecialFields(pst, context, recordIndex, data.getFormat(), fieldRef.getName());
                                int currentFieldIndex = getCurrentFieldIndex(fields, fullFieldName);
                                // The flag is OR-ed, so once any field yields a mapped value it
                                // stays true for the rest of this context, and in single-member
                                // mode every later record is batched too.
                                hasDataRecords |= setupDataFields(pst, dataRecord, fieldRef.getName(), fieldRef.getType(), currentFieldIndex);
                            }
                            // Single-member mode adds one row per record; addBatch clears
                            // parameters, so the next record starts empty except for the fixed
                            // positions set again above.
                            if (hasDataRecords && !multiEntityContextReference) {
                                addBatch(pst);
                                insertCount++;
                            }
                            recordIndex++;
                        }
                    }
                }
            }
            // Multi-member mode adds one row per context after all members have filled their
            // columns.
            if (hasDataRecords && multiEntityContextReference) {
                addBatch(pst);
                insertCount++;
            }
        }
        return insertCount;
    }

    /**
     * Returns true only when the record has the field and its type maps to an SQL type. Absent
     * field: NULL, false. Same type: native value. Different type into a VARCHAR column: string
     * form. Other mismatch: NULL, yet true.
     */
    private static boolean setupDataFields(PreparedStatement pst, DataRecord dataRecord, String fieldName, TypeMapper.Type fieldType, int currentFieldIndex) throws SQLException {
        TableFormat rf = dataRecord.getFormat();
        boolean hasDataRecords = false;
        if (!rf.hasField(fieldName)) {
            pst.setNull(currentFieldIndex, Types.NULL);
        } else {
            FieldFormat ff = rf.getField(fieldName);
            TypeMapper.Type contextFieldType = TypeMapper.getSqlTypeForFieldFormat(ff.getType());
            Object value = dataRecord.getValue(fieldName);
            if (contextFieldType != null) { // Mapped to SQL types
                hasDataRecords = true;
                if (value == null) {
                    pst.setNull(currentFieldIndex, Types.NULL);
                } else if (contextFieldType == fieldType) {
                    // A java.util.Date is turned into a Timestamp with the same millisecond time
                    // so JDBC can bind it; nested tables are bound in encoded form.
                    if (value instanceof Date) {
                        value = new Timestamp(((Date) value).getTime());
                    }
                    if (value instanceof DataTable) {
                        value = ((DataTable) value).encode();
                    }
                    pst.setObject(currentFieldIndex, value);
                } else if (fieldType == TypeMapper.Type.VARCHAR) {
                    String stringValue = ff.valueToString(value);
                    pst.setString(currentFieldIndex, stringValue);
                } else {
                    pst.setNull(currentFieldIndex, Types.NULL);
                }
            } else { 
                String stringValue = ff.valueToString(value);
                pst.setString(currentFieldIndex, stringValue);
            }
        }
        return hasDataRecords;
    }

    /**
     * For a context with no parent the parent position stays unbound here and is later set to NULL
     * by fillMissingParameters.
     */
    private static void setupSpecialFields(PreparedStatement pst, Context context, int recordIndex, TableFormat rf, String fieldName) throws SQLException {
        pst.setString(CONTEXT_ID_FIELD_INDEX, context.getPath());
        Context parentContext = context.getParent();
        if (parentContext != null) {
            pst.setString(PARENT_ID_FIELD_INDEX, parentContext.getPath());
        }
        if (rf.hasField(fieldName)) {
            pst.setInt(RECORD_INDEX_FIELD_INDEX, recordIndex);
        }
    }

    /**
     * Linear scan that returns the 1-based position of the name in key order, ignoring case: with
     * keys CONTEXT_ID, PARENT_ID, RECORD_INDEX, T$STATUS$VALUE, the name t$status$value gives 4.
     * An unknown name throws.
     */
    private static int getCurrentFieldIndex(Map<String, TypeMapper.Type> fields, String fullFieldName) {
        int currentFieldIndex = 0;
        for (String key : fields.keySet()) {
            currentFieldIndex++;
            if (key.equalsIgnoreCase(fullFieldName)) {
                return currentFieldIndex;
            }
        }
        throw new IllegalStateException("Column not found: " + fullFieldName);
    }

    /**
     * Fills gaps before addBatch so every parameter is bound, then clears parameters so one row's
     * values do not carry into the next.
     */
    private static void addBatch(PreparedStatement pst) throws SQLException {
        fillMissingParameters(pst);
        pst.addBatch();
        pst.clearParameters();
    }

    private static void fillMissingParameters(PreparedStatement pst) {
        try {
            // Reads the HSQLDB statement's private per-parameter flags by reflection (a Boolean[]
            // or, in HSQLDB 2.x, a boolean[]), so the statement must be an HSQLDB
            // JDBCPreparedStatement; any other driver, or any reflection failure, ends in
            // IllegalStateException.
            Field f = JDBCPreparedStatement.class.getDeclaredField("parameterSet");
            f.setAccessible(true);
            Object parameterSet = f.get(pst);
            // Element i holds the flag for parameter i + 1, since JDBC positions start at 1.
            for (int i = 0; i < Array.getLength(parameterSet); i++) {
                Boolean set = (Boolean) Array.get(parameterSet, i);
                // A null or false flag means the parameter was never bound for this row.
                if (set == null || !set) {
                    pst.setNull(i + 1, Types.NULL);
                }
            }
        } catch (Exception ex) {
            // Reflection and binding failures are rethrown unchecked with the same message.
            throw new IllegalStateException(ex.getMessage(), ex);
        }
    }
}
