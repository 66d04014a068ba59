/*
 * Keeps one context's statistics channels in a synchronized map from ChannelDefinition (name,
 * variable, enabled flag) to a Statistics object, whose id is built from the context path, the
 * variable and the channel name. init rebuilds the map from a stored table and
 * setStatisticsProperties reconciles it with an edited properties table. update evaluates each
 * enabled channel's expression against a new variable value and passes the numbers to Statistics.
 * results, rawResults, getStatisticsProperties and toDataTable export the channels through the
 * static table formats declared at the top. Every method that iterates the map first locks the map
 * object itself.
 */
package com.renretec.linkserver.spc;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableQuery;
import com.renretec.aggregate.common.datatable.DataTableUtils;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.QueryCondition;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.validator.TableKeyFieldsValidator;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.aggregate.common.expression.AbstractReferenceResolver;
import com.renretec.aggregate.common.expression.DefaultReferenceResolver;
import com.renretec.aggregate.common.expression.EvaluationEnvironment;
import com.renretec.aggregate.common.expression.EvaluationException;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.event.EventHelper;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class ContextStatistics {
    
    /**
     * Column names shared by the properties, stored and result tables; the F_PROPERTIES constant
     * names the "parameters" column, which holds a nested ChannelProperties table whose first
     * record carries the channel settings.
     */
    public static final String F_NAME = "name";
    public static final String F_VARIABLE = "variable";
    public static final String F_ENABLED = "enabled";
    public static final String F_PROPERTIES = "parameters";
    
    public static final String F_STATISTICS = "statistics";
    
    private static final Logger LOGGER = Log.STATISTICS;
    
    /**
     * Returns the ChannelDefinition columns as an array read from a clone of its format, so each
     * format built below starts from the same column list.
     */
    private static FieldFormat[] channelDefinitionFields() {
        return ChannelDefinition.FORMAT.clone().getFields().toArray(new FieldFormat[ChannelDefinition.FORMAT.getFieldCount()]);
    }
    
    /**
     * Stored form of all channels: the Statistics columns plus the channel definition columns;
     * toDataTable writes it and init reads it back.
     */
    public static final TableFormat FORMAT = Statistics.FORMAT.clone();
    
    static {
        // The stored table holds one record per channel, so the record settings inherited from a
        // single Statistics table are reset before the definition columns are added.
        FORMAT.resetAllowedRecords();
        FORMAT.addFields(channelDefinitionFields());
    }
    
    /**
     * Same as VFT_CHANNEL_STATISTICS_PROPERTIES but with an extra enabled column and without the
     * variable choices binding.
     */
    public static final TableFormat VFT_DEFAULT_CHANNEL_STATISTICS_PROPERTIES;
    
    public static final TableFormat VFT_CHANNEL_STATISTICS_PROPERTIES;
    
    static {
        VFT_CHANNEL_STATISTICS_PROPERTIES = new TableFormat(true);
        VFT_CHANNEL_STATISTICS_PROPERTIES.addFields(channelDefinitionFields());
        // The channel name is the key column, and TableKeyFieldsValidator is attached below to
        // check key columns across the whole table.
        VFT_CHANNEL_STATISTICS_PROPERTIES.getField(F_NAME).setKeyField(true);
        
        // Each row carries its settings as a nested table whose default is the table of a
        // default-constructed ChannelProperties.
        VFT_CHANNEL_STATISTICS_PROPERTIES.addField(FieldFormat.create("<" + F_PROPERTIES + "><T><F=N><D=" + Cres.get().getString("parameters") + "><I=" + "var_statistics" + ">").setDefault(new ChannelProperties().toDataTable()));
        
        VFT_CHANNEL_STATISTICS_PROPERTIES.addTableValidator(new TableKeyFieldsValidator());
        
        // Cloned before the binding at the end of this block is added, so only the per-context
        // format offers variable choices.
        VFT_DEFAULT_CHANNEL_STATISTICS_PROPERTIES = VFT_CHANNEL_STATISTICS_PROPERTIES.clone();
        // Server-wide default channels can be disabled: ConfigContext reads and writes their
        // "enabled" column.
        VFT_DEFAULT_CHANNEL_STATISTICS_PROPERTIES.addField(FieldFormat.create("<" + F_ENABLED + "><B><A=1><D=" + Cres.get().getString("enabled") + ">"), ChannelDefinition.FORMAT.getFieldCount());
        
        final String ref = "variable#choices";
        final String exp = "{utilities:variablesByMask({.:})}";
        // The choices of the variable column are filled by evaluating this expression, which lists
        // variables of the current context.
        VFT_CHANNEL_STATISTICS_PROPERTIES.addBinding(ref, exp);
    }
    
    public static final TableFormat VFT_STATISTICS_RESULT;
    
    static {
        // Result rows hold the channel name, the variable column (filled with the variable
        // description by results) and a nested statistics table.
        VFT_STATISTICS_RESULT = new TableFormat(true);
        VFT_STATISTICS_RESULT.addField(FORMAT.getField(F_NAME));
        VFT_STATISTICS_RESULT.addField(FORMAT.getField(F_VARIABLE));
        VFT_STATISTICS_RESULT.addField('T', F_STATISTICS, Lsres.get().getString("spcStatistics"));
    }
    
    /**
     * Checks every row of a properties table and throws on the first bad one. The key field check
     * runs only when the variable is defined with a format, so unknown variables pass it. The
     * range check always runs: with out-of-range handling set to any non-zero mode, min 10 and max
     * 10 fail because min must be strictly below max.
     */
    public static void validateStatisticsProperties(final Context context, final DataTable statisticsProperties) throws ContextException {
        
        for (final DataRecord statisticsProperty : statisticsProperties) {
            
            final ChannelDefinition nv = new ChannelDefinition(statisticsProperty);
            
            final VariableDefinition vd = context.getVariableDefinition(nv.getVariable());
            
            // The settings live in the first record of the nested parameters table.
            final DataRecord p = statisticsProperty.getDataTable(F_PROPERTIES).rec();
            
            if (vd != null && vd.getFormat() != null) {
                
                final boolean useKeyField = p.getBoolean("useKeyField");
                
                final String keyField = p.getString("keyField");
                
                // A key field is rejected only when key mode is on, a key field name is given and
                // the variable's format has no such field.
                if (useKeyField && keyField != null && vd.getFormat().getField(keyField) == null) {
                    throw new ContextException(MessageFormat.format(Lsres.get().getString("spcVariableHasNoKeyField"), nv.getVariable(), keyField));
                }
            }
        
            final ChannelProperties csp = new ChannelProperties(p);
            if (csp.getOutOfRangeValuesHandling() != 0 && csp.getMinValue() >= csp.getMaxValue()) {
                throw new ContextException(MessageFormat.format(Lsres.get().getString("spcContextMinMaxError"), nv.getName()));
            }
        }
    
    }
    
    /**
     * Returns the variable's description when a context is given and defines the variable;
     * otherwise returns the variable name itself. A null context skips the lookup, while a missing
     * definition is also logged as a warning.
     */
    public static String variableDescription(final Context con, final String variable) {
        String variableDescription = variable;
        if (con != null) {
            final VariableDefinition vd = con.getVariableDefinition(variable);
            if (vd != null) {
                variableDescription = vd.getDescription();
            } else {
                LOGGER.warn(con.getPath() + ": can't find variable definition: '" + variable);
            }
        }
        return variableDescription;
    }
    
    /**
     * A synchronized map locks only single calls, so every iteration below first locks the map
     * object itself, as the synchronizedMap contract requires.
     */
    private final Map<ChannelDefinition, Statistics> nameAndVariableToStats = Collections.synchronizedMap(new HashMap<>());
    /**
     * Prefix of every Statistics id; after a change, moveTo must move each Statistics to its new
     * id.
     */
    private String contextPath;
    /**
     * Format used by getStatisticsProperties; init replaces it, so an exported table follows the
     * format that was last passed in.
     */
    private TableFormat statisticPropertiesFormat = VFT_CHANNEL_STATISTICS_PROPERTIES;
    
    /**
     * Uses the per-context properties format, which has no enabled column, so channels read from
     * it are treated as enabled.
     */
    public ContextStatistics(final String contextPath, final DataTable deviceStatistics) {
        this(contextPath, VFT_CHANNEL_STATISTICS_PROPERTIES, deviceStatistics);
    }
    
    public ContextStatistics(final String contextPath, final TableFormat statisticsPropertiesFormat, final DataTable deviceStatistics) {
        init(contextPath, statisticsPropertiesFormat, deviceStatistics);
    }
    
    /**
     * Replaces the format, the path and all channels, then builds one Statistics per stored row,
     * keyed by the row's channel definition. A null table leaves the map empty. Any exception is
     * logged and not thrown, so a failing row leaves only the rows before it loaded.
     */
    public void init(final String contextPath, final TableFormat statisticsPropertiesFormat, final DataTable contextStatistics) {
        try {
            this.statisticPropertiesFormat = statisticsPropertiesFormat;
            this.contextPath = contextPath;
            nameAndVariableToStats.clear();

            if (contextStatistics != null) {
                for (final DataRecord rec : contextStatistics) {
                    final ChannelDefinition channelDefinition = new ChannelDefinition(rec);
                    // The id uses the path just set; for example, path "root.dev", variable "temp"
                    // and channel "avg" give "root.dev.temp.avg".
                    final Statistics stats = new Statistics(statsId(channelDefinition), rec);
                    nameAndVariableToStats.put(channelDefinition, stats);
                }
                moveTo(contextPath);
            }
        } catch (final Exception e) {
            LOGGER.error(contextPath + ": initialization error:" + e.getMessage(), e);
        }
    }
    
    /**
     * Same as the full overload, with no default context for expression evaluation or for the
     * warning event.
     */
    public boolean update(final String variable, final DataTable value, final CallerController callerController, final Date date) {
        return update(variable, value, null, callerController, date);
    }
    
    /**
     * Collects one number per key for every enabled channel of the variable, then passes all of
     * them to the Statistics objects in one step. Any exception during evaluation stops the whole
     * update before updateStatistics runs, so no channel of this variable is updated; it fires a
     * warning event, logs, and returns false. The result is true when at least one
     * Statistics.update reported a change.
     */
    public boolean update(final String variable, final DataTable value, final Context context, final CallerController callerController, final Date date) {
        final Map<ChannelDefinition, Statistics> statisticsByNameAndVariable = statisticsFor(variable);
        final boolean hasStatistics = statisticsByNameAndVariable.size() > 0;
        boolean someDbFormatIsChanged = false;
        if (hasStatistics) {
            final Set<ChannelDefinition> channelDefinitions = statisticsByNameAndVariable.keySet();
            // Each channel gets its own empty key-to-number map, so the loop below can put values
            // without checking for missing entries.
            final Map<ChannelDefinition, Map<String, Number>> valuesByNameAndVariable = prepareEmptyValuesByNameAndVariable(channelDefinitions);
            
            try {
                for (final ChannelDefinition vf : channelDefinitions) {
                    
                    final Statistics statistics = statisticsByNameAndVariable.get(vf);
                    if (statistics == null) {
                        LOGGER.warn("Statistics not found " + vf + " in context '" + contextPath + "'");
                        continue;
                    }
                    final ChannelProperties properties = statistics.getProperties();
                    // The channel's expression is parsed once per update and then evaluated for
                    // each record.
                    final Expression channelExpression = new Expression(properties.getExpression());
                    // In key mode every record is a separate sample: the evaluator's default row
                    // is set to the record index. Two records that produce the same key string
                    // overwrite each other, and the later record wins.
                    if (properties.isUseKeyField()) {
                        for (int i = 0; i < value.getRecordCount(); i++) {
                            final Evaluator evaluator = valueEvaluator(callerController, context, value, i);
                            final Object sample = evaluator.evaluate(channelExpression);
                            
                            final Number number = Util.convertToNumber(sample, false, true);
                            final String key = DataTableUtils.createRecordKeyString(value.getRecord(i), i, properties.getKeyFieldOrNull());
                            valuesByNameAndVariable.get(vf).put(key, number);
                        }
                    } else {
                        // Without key mode, an empty value table gives the channel no sample.
                        // Otherwise one sample is taken with no default row, keyed by the first
                        // record at index 0.
                        if (value.getRecordCount() > 0) {
                            final Evaluator evaluator = valueEvaluator(callerController, context, value, null);
                            final Object sample = evaluator.evaluate(channelExpression);
                            final Number number = Util.convertToNumber(sample, false, true);
                            final String key = DataTableUtils.createRecordKeyString(value.rec(), 0, null);
                            valuesByNameAndVariable.get(vf).put(key, number);
                        }
                    }
                }
    
                someDbFormatIsChanged = updateStatistics(statisticsByNameAndVariable, valuesByNameAndVariable, date);
            } catch (final Exception e) {
                EventHelper.fireInfoEvent(context, EventLevel.WARNING, MessageFormat.format(Lsres.get().getString("spcErrUpdating"), variable) + e.getMessage());
                LOGGER.warn("Error updating statistics for variable '" + variable + "' in context '" + contextPath + "'", e);
            }
        }
        return someDbFormatIsChanged;
    }
    
    /**
     * Sets each channel's sync period to the smaller of the device and variable periods and
     * returns true if any channel's period changed. A null variable covers every channel, disabled
     * ones included; a named variable covers only its enabled channels, because statisticsFor
     * filters on the enabled flag. The nested call to statisticsFor takes the same lock again,
     * which Java allows.
     */
    public boolean updateSyncPeriodFor(final String variable, final DefaultDeviceContext deviceContext) {
        synchronized (nameAndVariableToStats) {
            final Map<ChannelDefinition, Statistics> variableStatistics = variable == null ? nameAndVariableToStats : statisticsFor(variable);
            boolean changed = false;
            for (final ChannelDefinition nv : variableStatistics.keySet()) {
                final long variableSyncPeriod = minimalSyncPeriodOf(nv.getVariable(), deviceContext);
                changed |= nameAndVariableToStats.get(nv).setSyncPeriod(variableSyncPeriod);
            }
            return changed;
        }
    }
    
    /**
     * The device period is used unless the variable has its own; for example, device 60000 and
     * variable 15000 give 15000, and a null variable period gives 60000.
     */
    private static long minimalSyncPeriodOf(final String variable, final DefaultDeviceContext deviceContext) {
        final long deviceSyncPeriod = deviceContext.getGenericProperties().getSyncPeriod();
        final Long variableSyncPeriod = deviceContext.getSynchronizationOptions(variable).getSyncPeriod();
        return variableSyncPeriod == null ? deviceSyncPeriod : Math.min(deviceSyncPeriod, variableSyncPeriod);
    }
    
    /**
     * Linear search by channel name only; if several channels share a name, which one is returned
     * depends on the map's iteration order. Returns null when no channel has that name.
     */
    public Statistics getStatisticsChannel(final String name) {
        synchronized (nameAndVariableToStats) {
            for (final ChannelDefinition nv : nameAndVariableToStats.keySet()) {
                if (Util.equals(nv.getName(), name)) {
                    return nameAndVariableToStats.get(nv);
                }
            }
            return null;
        }
        
    }
    
    /**
     * Rebuilds a properties table from the live channels. The enabled column is filled only when
     * the current format has it, as the server-wide default format does.
     */
    public DataTable getStatisticsProperties() {
        final DataTable resultTable = new DataTable(getStatisticsPropertiesFormat());
        synchronized (nameAndVariableToStats) {
            for (final ChannelDefinition nv : nameAndVariableToStats.keySet()) {
                final DataRecord rec = resultTable.addRecord();
                rec.setValue(F_NAME, nv.getName());
                rec.setValue(F_VARIABLE, nv.getVariable());
                if (rec.hasField(F_ENABLED)) {
                    rec.setValue(F_ENABLED, nv.isEnabled());
                }
                rec.setValue(F_PROPERTIES, nameAndVariableToStats.get(nv).getProperties().toDataTable());
            }
        }
        return resultTable;
    }
    
    protected TableFormat getStatisticsPropertiesFormat() {
        return statisticPropertiesFormat;
    }
    
    /**
     * Returns a copy, so callers can iterate without holding the lock.
     */
    public Set<ChannelDefinition> getChannels() {
        synchronized (nameAndVariableToStats) {
            return new HashSet<>(nameAndVariableToStats.keySet());
        }
    }
    
    /**
     * Reconciles the live channels with an edited table, matching them by ChannelDefinition
     * equality. Definitions present in both are kept and get new properties, those only in the map
     * are destroyed and removed, and those only in the table are added. For example, live {A, B}
     * and table {B, C} destroy A, update B and add C.
     */
    public void setStatisticsProperties(final DataTable statisticsProperties) throws ContextException {
        final Set<ChannelDefinition> entriesToAdd = namesAndVariablesOf(statisticsProperties);
        
        synchronized (nameAndVariableToStats) {
            final Set<ChannelDefinition> entriesToRemove = new HashSet<>(nameAndVariableToStats.keySet());
            
            // The iterator's own remove is used because the set is changed while it is being
            // iterated; after this loop entriesToAdd holds only the new definitions.
            for (final Iterator<ChannelDefinition> iEntriesToAdd = entriesToAdd.iterator(); iEntriesToAdd.hasNext(); ) {
                final ChannelDefinition entry = iEntriesToAdd.next();
                if (entriesToRemove.contains(entry)) {
                    iEntriesToAdd.remove();
                    entriesToRemove.remove(entry);
                }
            }
            
            for (final ChannelDefinition entryToRemove : entriesToRemove) {
                nameAndVariableToStats.get(entryToRemove).destroy();
                nameAndVariableToStats.remove(entryToRemove);
            }
            
            // After the removals above, the map holds exactly the kept definitions, and each is
            // matched to its row by variable and name.
            for (final ChannelDefinition entryToUpdate : nameAndVariableToStats.keySet()) {
                final DataTableQuery propertiesByNameAndVariable = new DataTableQuery(new QueryCondition(F_VARIABLE, entryToUpdate.getVariable()), new QueryCondition(F_NAME, entryToUpdate.getName()));
                final DataRecord props = statisticsProperties.select(propertiesByNameAndVariable);
                if (props != null) {
                    nameAndVariableToStats.get(entryToUpdate).applyProperties(new ChannelProperties(props.getDataTable(F_PROPERTIES).rec()));
                } else {
                    LOGGER.error(contextPath + ": can't find entry to modify settings in statisticsProperties: " + entryToUpdate);
                }
            }
        }
        
        // New channels are added outside the lock; addStatisticsChannel takes the lock itself for
        // each insert.
        for (final ChannelDefinition entryToAdd : entriesToAdd) {
            final DataRecord props = statisticsProperties.select(new DataTableQuery(new QueryCondition(F_NAME, entryToAdd.getName()), new QueryCondition(F_VARIABLE, entryToAdd.getVariable())));
            if (props != null) {
                final String statsId = statsId(entryToAdd);
                final ChannelProperties properties = new ChannelProperties(props.getDataTable(F_PROPERTIES).rec());
                addStatisticsChannel(entryToAdd, statsId, properties);
            } else {
                LOGGER.error(contextPath + ": can't find entry to add in statisticsProperties: " + entryToAdd);
            }
        }
    }
    
    /**
     * Channels added this way are always enabled.
     */
    public void addStatisticsChannel(final String channelName, final String variable, final ChannelProperties properties) {
        final ChannelDefinition channelDefinition = new ChannelDefinition(true, channelName, variable);
        final String statsId = statsId(channelDefinition);
        addStatisticsChannel(channelDefinition, statsId, properties);
    }
    
    /**
     * Builds one result row per channel. For key-mode channels it reads the variable's current
     * value and passes its record keys, built as in update, so the aggregate follows the records
     * the variable holds now; a null value passes an empty key list. The context is dereferenced
     * for key-mode channels. If reading the variable fails, the row falls back to the unfiltered
     * aggregate with the raw variable name in place of the description.
     */
    public DataTable results(final Context con) {
        final DataTable result = new DataTable(VFT_STATISTICS_RESULT);
        synchronized (nameAndVariableToStats) {
            for (final ChannelDefinition nv : nameAndVariableToStats.keySet()) {
                final Statistics stats = nameAndVariableToStats.get(nv);
                try {
                    if (stats.getProperties().isUseKeyField()) {
                        final DataTable variableValue = con.getVariable(nv.getVariable(), Server.getCallerController());
                        final ArrayList<String> currentValueKeys = new ArrayList<>();
                        if (variableValue != null) {
                            final String keyFieldOrNull = stats.getProperties().getKeyFieldOrNull();
                            for (int i = 0; i < variableValue.getRecordCount(); i++) {
                                final String key = DataTableUtils.createRecordKeyString(variableValue.getRecord(i), i, keyFieldOrNull);
                                currentValueKeys.add(key);
                            }
                        }
                        result.addRecord(new Object[] {nv.getName(), variableDescription(con, nv.getVariable()), stats.getAggregatedStats(currentValueKeys)});
                    } else {
                        result.addRecord(new Object[] {nv.getName(), variableDescription(con, nv.getVariable()), stats.getAggregatedStats()});
                    }
                } catch (final ContextException e) {
                    LOGGER.warn(contextPath + ": can't get current keys for variable: " + nv);
                    result.addRecord(new Object[] {nv.getName(), nv.getVariable(), stats.getAggregatedStats()});
                }
            }
        }
        return result;
    }
    
    /**
     * Without a context, variableDescription returns the variable name, so the variable column
     * holds names and not descriptions.
     */
    public DataTable rawResults() {
        return rawResults(null);
    }
    public DataTable rawResults(final Context con) {
        final DataTable result = new DataTable(VFT_STATISTICS_RESULT);
        synchronized (nameAndVariableToStats) {
            for (final ChannelDefinition nv : nameAndVariableToStats.keySet()) {
                final Statistics stats = nameAndVariableToStats.get(nv);
                result.addRecord(new Object[] {nv.getName(), variableDescription(con, nv.getVariable()), stats.getRawStats()});
            }
        }
        return result;
    }

    /**
     * Looks the channel up by name and throws IllegalStateException when none exists. It reads the
     * raw series for one key from fromDate with the given grouping, aggregation and change type,
     * then maps every point through the expression.
     */
    public Map<Date, Number> getStatistics(final String channel, final String key, final Expression expression, final Evaluator evaluator, final Date fromDate,
                                           final int grouping, final int aggregation, final int changeType) throws IOException, SyntaxErrorException, EvaluationException {
        Statistics stats = getStatisticsChannel(channel);
        if (stats == null)
            throw new IllegalStateException("Can not find statistics channel: " + channel);
        Map<Date, Number> statsResult = stats.getRawStats(key, fromDate, grouping, aggregation, changeType);
        return evaluateStatisticsExpression(expression, evaluator, statsResult);
    }
    
    /**
     * Registers a resolver under "statistics" so that each reference to it in the expression
     * returns the current point's value. Each date's number is replaced by the evaluated result in
     * the same map; replacing the values of existing keys leaves the iterated key set unchanged.
     * The resolver is unregistered after the loop.
     */
    private static Map<Date, Number> evaluateStatisticsExpression(final Expression expression, final Evaluator evaluator, Map<Date, Number> statsResult) throws SyntaxErrorException, EvaluationException {
        StatisticsReferenceResolver resolver = new StatisticsReferenceResolver();
        evaluator.setResolver("statistics", resolver);
        for (Date date: statsResult.keySet()) {
            resolver.setResult(statsResult.get(date));
            Number evaluatedNumber = evaluator.evaluateToNumber(expression);
            statsResult.put(date, evaluatedNumber);
        }
        evaluator.setResolver("statistics", null);
        return statsResult;
    }
    
    /**
     * Ignores the reference itself and returns whatever value was last set, so every statistics
     * reference in an expression yields the current point.
     */
    private static class StatisticsReferenceResolver extends AbstractReferenceResolver {
        
        Number result;
        
        public void setResult(Number result) {
            this.result = result;
        }
        
        @Override
        public Object resolveReference(Reference ref, EvaluationEnvironment environment) throws SyntaxErrorException, EvaluationException, ContextException {
            return result;
        }
    }
    
    /**
     * Returns a snapshot of the enabled channels of one variable, in the order of the shared map;
     * disabled channels therefore never receive updates.
     */
    public Map<ChannelDefinition, Statistics> statisticsFor(final String variableName){
        final Map<ChannelDefinition, Statistics> variableStatistics = new LinkedHashMap<>();

        synchronized (nameAndVariableToStats) {
            for (final ChannelDefinition nv : nameAndVariableToStats.keySet()) {

                if (nv.isEnabled() && Util.equals(nv.getVariable(), variableName)) {
                    variableStatistics.put(nv, nameAndVariableToStats.get(nv));
                }
            }
        }
        return variableStatistics;
    }
    
    /**
     * The stored form: each record is filled by its Statistics first, then the variable and name
     * columns are written, and init can read the table back.
     */
    public DataTable toDataTable() {
        final DataTable result = new DataTable(FORMAT);
        synchronized (nameAndVariableToStats) {
            
            for (final ChannelDefinition nv : nameAndVariableToStats.keySet()) {
                final DataRecord rec = result.addRecord();
                final Statistics stats = nameAndVariableToStats.get(nv);
                stats.fillDataRecord(rec);
                rec.setValue(ContextStatistics.F_VARIABLE, nv.getVariable());
                rec.setValue(ContextStatistics.F_NAME, nv.getName());
            }
        }
        return result;
    }
    
    /**
     * Does nothing when the path is unchanged; otherwise every Statistics is moved to an id built
     * from the new path, such as "root.dev2.temp.avg" for channel "avg" of "temp".
     */
    public void moveTo(final String newPath) {
        if (!Util.equals(contextPath, newPath)) {
            contextPath = newPath;
            synchronized (nameAndVariableToStats) {
                for (final ChannelDefinition nv : nameAndVariableToStats.keySet()) {
                    final Statistics statistics = nameAndVariableToStats.get(nv);
                    statistics.moveTo(statsId(nv));
                }
            }
        }
    }
    
    /**
     * Destroys every Statistics but leaves the entries in the map.
     */
    public void destroy() {
        synchronized (nameAndVariableToStats) {
            for (final ChannelDefinition vf : nameAndVariableToStats.keySet()) {
                nameAndVariableToStats.get(vf).destroy();
            }
        }
    }
    
    private boolean updateStatistics(final Map<ChannelDefinition, Statistics> variableStatistics, final Map<ChannelDefinition, Map<String, Number>> valuesByVariableField, final Date date) {
        boolean someDbDefIsChanged = false;
        for (final ChannelDefinition vf : variableStatistics.keySet()) {
            final Map<String, Number> values = valuesByVariableField.get(vf);
            final Statistics stats = variableStatistics.get(vf);
            // The non-short-circuit |= makes every channel update even after an earlier one has
            // reported a change.
            someDbDefIsChanged |= stats.update(values, date);
        }
        return someDbDefIsChanged;
    }
    
    /**
     * Joins path, variable and name with dots; path "root.dev", variable "temp" and name "avg"
     * give "root.dev.temp.avg".
     */
    private String statsId(final ChannelDefinition nv) {
        return contextPath + "." + nv.getVariable() + "." + nv.getName();
    }
    
    /**
     * The new maps keep the channels in the order of the given set.
     */
    private Map<ChannelDefinition, Map<String, Number>> prepareEmptyValuesByNameAndVariable(final Set<ChannelDefinition> channelDefinitions) {
        final Map<ChannelDefinition, Map<String, Number>> valuesByVariableField = new LinkedHashMap<>();
        for (final ChannelDefinition vf : channelDefinitions) {
            valuesByVariableField.put(vf, new LinkedHashMap<>());
        }
        return valuesByVariableField;
    }
    
    /**
     * Keeps an existing Statistics, and the data it holds, when its id and properties both match;
     * a missing entry or any difference stores a new Statistics built from the id and properties.
     */
    private void addStatisticsChannel(final ChannelDefinition channelDefinition, final String statsId, final ChannelProperties properties) {
        synchronized (nameAndVariableToStats) {
            final Statistics stats = nameAndVariableToStats.get(channelDefinition);
            final boolean statisticsNotPresent = stats == null || !Util.equals(statsId, stats.getId()) || !Util.equals(properties, stats.getProperties());
            if (statisticsNotPresent) {
                nameAndVariableToStats.put(channelDefinition, new Statistics(statsId, properties));
            }
        }
    }
    
    /**
     * Each evaluator gets its own resolver bound to the caller, the server's context manager, and
     * the default context, table and row, so relative references in channel expressions resolve
     * against the value being sampled.
     */
    protected Evaluator valueEvaluator(final CallerController callerController, final Context defaultContext, final DataTable defaultTable, final Integer defaultRow) {
        final DefaultReferenceResolver resolver = new DefaultReferenceResolver();
        resolver.setCallerController(callerController);
        resolver.setContextManager(Server.getContextManager());
        resolver.setDefaultContext(defaultContext);
        resolver.setDefaultTable(defaultTable);
        resolver.setDefaultRow(defaultRow);
        return new Evaluator(resolver);
    }
    
    private Set<ChannelDefinition> namesAndVariablesOf(final DataTable statisticsProperties) {
        final Set<ChannelDefinition> result = new HashSet<>();
        for (final DataRecord p : statisticsProperties) {
            // Rows without an enabled column, as in the per-context format, count as enabled.
            result.add(new ChannelDefinition(p.hasField(F_ENABLED) ? p.getBoolean(F_ENABLED) : true, p.getString(F_NAME), p.getString(F_VARIABLE)));
        }
        return result;
    }
}
