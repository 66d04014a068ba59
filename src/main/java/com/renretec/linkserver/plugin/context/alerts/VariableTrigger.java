/*
 * Defines an alert trigger that watches one variable, or just an expression, on every context
 * matched by a mask. It also keeps per-context alert status. FORMAT describes the editable
 * settings and the bindings between them, and each instance holds those settings in plain fields.
 * VariableTriggerTimerTask reads the settings on each run and writes per-context state through
 * createStatus and updateStatus. isActive, getActivationDetails and cleanupStatuses read that
 * state back, counting only contexts the caller can still resolve by path. Equality and hashing
 * use the ten configuration fields only, so the flapping settings, the timer handle and the
 * statuses never affect them.
 */
package com.renretec.linkserver.plugin.context.alerts;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.field.LongFieldFormat;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ScheduledFuture;

public class VariableTrigger extends AlertTrigger {

    /**
     * Field names used both in the FORMAT field specs and inside the binding expressions below,
     * where they appear as {name} references, so a rename must keep both in step.
     */
    public static final String FIELD_MASK = "mask";
    public static final String FIELD_VARIABLE = "variable";
    public static final String FIELD_EXPRESSION = "expression";
    public static final String FIELD_MONITOR_STATE_CHANGE = "monitorStateChange";
    public static final String FIELD_PERIOD = "period";
    public static final String FIELD_DELAY = "delay";
    public static final String FIELD_LEVEL = "level";
    public static final String FIELD_DEACTIVATOR = "deactivator";
    public static final String FIELD_DEACTIVATION_DELAY = "deactivationDelay";
    public static final String FIELD_FLAPPING = "flapping";
    public static final String FIELD_MESSAGE = "message";

    /**
     * The timer task subtracts Date millisecond values and compares the result with the delay
     * values, so DEFAULT_DELAY means one minute and a deactivation delay of 0 lets a trigger
     * deactivate in the same run that starts deactivation hysteresis.
     */
    private static final long DEFAULT_CHECK_PERIOD = 10000L;
    private static final long DEFAULT_DELAY = 60000L;
    private static final long DEFAULT_DEACTIVATION_DELAY = 0L;

    /**
     * Shared by every instance through the constructors' super(FORMAT) calls, so changes to this
     * table affect all triggers.
     */
    public static TableFormat FORMAT = new TableFormat();

    static {
        FORMAT.addField("<" + FIELD_MASK + "><S><D=" + Cres.get().getString("conContextMask") + "><E=contextmask><I=fi_context>");
        FORMAT.addField("<" + FIELD_VARIABLE + "><S><F=E><D=" + Cres.get().getString("variable") + "><I=fi_variable><V=<L=1 " + Integer.MAX_VALUE + ">>");
        FORMAT.addField("<" + FIELD_EXPRESSION + "><S><D=" + Cres.get().getString("expression") + "><E=expression><I=fi_expression>");
        FORMAT.addField("<" + FIELD_MONITOR_STATE_CHANGE + "><B><D=" + Lsres.get().getString("alChanges") + "><H=" + Lsres.get().getString("alMonitorStateChange") + ">");
        FORMAT.addField("<" + FIELD_PERIOD + "><L><A=" + DEFAULT_CHECK_PERIOD + "><D=" + Lsres.get().getString("alCheckPeriod") + "><V=<L=1 " + Long.MAX_VALUE + ">><E=period><O=" + LongFieldFormat.encodePeriodEditorOptions(0, 4) + ">");
        FORMAT.addField("<" + FIELD_DELAY + "><L><A=" + DEFAULT_DELAY + "><D=" + Lsres.get().getString("alDelay") + "><E=period><O=" + LongFieldFormat.encodePeriodEditorOptions(0, 4) + ">");
        // The level field is built separately because its selection values have to be attached
        // before it is added to the table.
        FieldFormat ff = FieldFormat.create("<" + FIELD_LEVEL + "><I><A=3><D=" + Cres.get().getString("level") + ">");
        ff.setSelectionValues(EventLevel.getSelectionValues());
        FORMAT.addField(ff);
        FORMAT.addField("<" + FIELD_DEACTIVATOR + "><S><D=" + Lsres.get().getString("alDeactivator") + "><H=" + Lsres.get().getString("alDeactivationExpr") + "><E=expression>");
        FORMAT.addField("<" + FIELD_DEACTIVATION_DELAY + "><L><A=" + DEFAULT_DEACTIVATION_DELAY + "><D=" + Lsres.get().getString("alDeactivationDelay") + "><E=period><O=" + LongFieldFormat.encodePeriodEditorOptions(0, 4) + ">");
        // The flapping setting is a nested table whose default is a freshly built Flapping
        // converted with toDataTable.
        ff = FieldFormat.create("<" + FIELD_FLAPPING + "><T><D=" + Lsres.get().getString("alFlapping") + ">");
        ff.setDefault(new Flapping().toDataTable());
        FORMAT.addField(ff);
        FORMAT.addField("<" + FIELD_MESSAGE + "><S><F=N><D=" + Cres.get().getString("message") + "><E=expression>");

        // The variable picker's choices are recomputed from the current mask value, so changing
        // the mask changes which variables can be chosen.
        String ref = FIELD_VARIABLE + "#choices";
        String exp = "{utilities:variablesByMask('{" + FIELD_MASK + "}')}";
        FORMAT.addBinding(ref, exp);

        // The expression and deactivator editors get options built from the current mask and
        // variable, so references can be offered for the selected variable.
        ref = FIELD_EXPRESSION + "#options";
        exp = "expressionEditorOptions({" + FIELD_MASK + "}, {" + FIELD_VARIABLE + "}, 1)";
        FORMAT.addBinding(ref, exp);

        ref = FIELD_DEACTIVATOR + "#options";
        exp = "expressionEditorOptions({" + FIELD_MASK + "}, {" + FIELD_VARIABLE + "}, 1)";
        FORMAT.addBinding(ref, exp);

        // These bindings disable deactivator, deactivation delay and delay when change monitoring
        // is on. The timer task's state-change mode evaluates only the main expression and never
        // reads those three settings.
        ref = FIELD_DEACTIVATOR + "#enabled";
        exp = "!{" + FIELD_MONITOR_STATE_CHANGE + "}";
        FORMAT.addBinding(ref, exp);

        ref = FIELD_DEACTIVATION_DELAY + "#enabled";
        exp = "!{" + FIELD_MONITOR_STATE_CHANGE + "}";
        FORMAT.addBinding(ref, exp);

        ref = FIELD_DELAY + "#enabled";
        exp = "!{" + FIELD_MONITOR_STATE_CHANGE + "}";
        FORMAT.addBinding(ref, exp);
    }

    private String mask;
    private String variable;
    private String expression;
    private boolean monitorStateChange;
    private long period;
    private long delay;
    private int level;
    private String deactivator;
    private long deactivationDelay;
    private Flapping flapping;
    private String message;
    /**
     * Handle of the scheduled run for this trigger; it is only stored and returned here.
     */
    private ScheduledFuture timerTask;

    /**
     * Keys are held weakly, so an entry can vanish once its context is no longer strongly
     * referenced elsewhere. Lookups by a plain Context work because Map.get takes any Object.
     */
    private final Map<ServerContext, VariableTriggerStatus> statuses = new WeakHashMap<ServerContext, VariableTriggerStatus>();

    public VariableTrigger() {
        super(FORMAT);
    }

    public VariableTrigger(DataRecord data) {
        super(FORMAT, data);
    }

    /**
     * Only these three settings are filled in; every other field keeps its Java default, for
     * example period 0, level 0 and a null deactivator.
     */
    public VariableTrigger(String mask, String variable, String expression) {

        this();
        this.mask = mask;
        this.variable = variable;
        this.expression = expression;
    }

    /**
     * Returns true as soon as one status is active for a context whose path still resolves for
     * this caller. Contexts the caller cannot get are skipped, even if their status is active.
     */
    @SuppressWarnings("rawtypes")
    public boolean isActive(CallerController caller) {

        for (Map.Entry<ServerContext, VariableTriggerStatus> entry : statuses.entrySet()) {

            if (Server.getContextManager().get(entry.getKey().getPath(), caller) != null) {
                if (entry.getValue().isActive()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * A context that has no status yet counts as inactive.
     */
    public boolean isActiveFor(Context con) {
        VariableTriggerStatus st = statuses.get(con);
        return st != null ? st.isActive() : false;
    }

    /**
     * Returns milliseconds since the status time, or null if there is no status or no time. The
     * timer task sets a time when hysteresis starts and clears it once the alert is raised or
     * deactivated. For example, activation hysteresis begun 15 s ago gives 15000.
     */
    public Long getElapsedTime(Context con) {
        VariableTriggerStatus st = statuses.get(con);
        if (st == null)
            return null;
        Date lastTime = st.getTime();
        return lastTime != null ? new Date().getTime() - lastTime.getTime() : null;
    }

    public boolean isFlappingFor(Context con) {
        VariableTriggerStatus st = statuses.get(con);
        return st != null ? st.isFlapping() : false;
    }

    /**
     * Adds one line per active context and one prefixed line per flapping context, so a context
     * that is both appears twice. Order follows WeakHashMap iteration, which is unspecified.
     */
    @SuppressWarnings("rawtypes")
    public List<String> getActivationDetails(CallerController caller) {

        List<String> list = new LinkedList<String>();

        for (Map.Entry<ServerContext, VariableTriggerStatus> entry : statuses.entrySet()) {

            if (Server.getContextManager().get(entry.getKey().getPath(), caller) != null) {
                if (entry.getValue().isActive()) {
                    list.add(entry.getKey().toString());
                }
                if (entry.getValue().isFlapping()) {
                    list.add(Lsres.get().getString("alFlapping") + ": " + entry.getKey().toString());
                }
            }
        }

        return list;
    }

    /**
     * Drops statuses whose context path no longer resolves for the caller and returns true if any
     * were dropped, so the timer task knows to refresh the alert status. Removal goes through the
     * iterator so the loop does not throw ConcurrentModificationException.
     */
    @SuppressWarnings("rawtypes")
    public boolean cleanupStatuses(CallerController caller) {
        boolean found = false;
        Iterator<Map.Entry<ServerContext, VariableTriggerStatus>> iterator = statuses.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<ServerContext, VariableTriggerStatus> entry = iterator.next();
            if (Server.getContextManager().get(entry.getKey().getPath(), caller) == null) {
                iterator.remove();
                found = true;
            }
        }

        return found;
    }

    /**
     * Returns null when the context has never been given a status.
     */
    public VariableTriggerStatus getStatus(Context con) {
        return statuses.get(con);
    }

    /**
     * Get-or-create: an existing status is returned untouched.
     */
    public VariableTriggerStatus createStatus(ServerContext context) {
        VariableTriggerStatus status = statuses.get(context);
        if (status == null) {
            status = new VariableTriggerStatus();
            statuses.put(context, status);
        }
        return status;
    }

    /**
     * Get-or-create, then the status records the new state. Callers pass a non-null time to start
     * hysteresis and a null time to commit the change, with the raised alert when there is one.
     */
    public VariableTriggerStatus updateStatus(AlertContext alertContext, ServerContext context, boolean active, Date time, Event alert) {

        VariableTriggerStatus status = statuses.get(context);

        if (status == null) {
            status = new VariableTriggerStatus();
            statuses.put(context, status);
        }

        status.updateActivationDetails(alertContext, context, active, time, alert);

        return status;
    }

    /**
     * Hashes the same ten fields that equals compares, so equal triggers get equal hashes. Each
     * long is folded into an int by XOR-ing its high and low 32 bits.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (int) (deactivationDelay ^ (deactivationDelay >>> 32));
        result = prime * result + ((deactivator == null) ? 0 : deactivator.hashCode());
        result = prime * result + (int) (delay ^ (delay >>> 32));
        result = prime * result + ((expression == null) ? 0 : expression.hashCode());
        result = prime * result + level;
        result = prime * result + ((mask == null) ? 0 : mask.hashCode());
        result = prime * result + ((message == null) ? 0 : message.hashCode());
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
        result = prime * result + (monitorStateChange ? 1231 : 1237);
        result = prime * result + (int) (period ^ (period >>> 32));
        result = prime * result + ((variable == null) ? 0 : variable.hashCode());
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
        VariableTrigger other = (VariableTrigger) obj;
        if (deactivationDelay != other.deactivationDelay)
            return false;
        if (deactivator == null) {
            if (other.deactivator != null)
                return false;
        } else if (!deactivator.equals(other.deactivator))
            return false;
        if (delay != other.delay)
            return false;
        if (expression == null) {
            if (other.expression != null)
                return false;
        } else if (!expression.equals(other.expression))
            return false;
        if (level != other.level)
            return false;
        if (mask == null) {
            if (other.mask != null)
                return false;
        } else if (!mask.equals(other.mask))
            return false;
        if (message == null) {
            if (other.message != null)
                return false;
        } else if (!message.equals(other.message))
            return false;
        if (monitorStateChange != other.monitorStateChange)
            return false;
        if (period != other.period)
            return false;
        if (variable == null) {
            if (other.variable != null)
                return false;
        } else if (!variable.equals(other.variable))
            return false;
        return true;
    }

    public long getDelay() {
        return delay;
    }

    public void setDelay(long delay) {
        this.delay = delay;
    }

    public String getMask() {
        return mask;
    }

    public void setMask(String mask) {
        this.mask = mask;
    }

    public String getVariable() {
        return variable;
    }

    public void setVariable(String variable) {
        this.variable = variable;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getDeactivator() {
        return deactivator;
    }

    public void setDeactivator(String deactivator) {
        this.deactivator = deactivator;
    }

    public long getDeactivationDelay() {
        return deactivationDelay;
    }

    public void setDeactivationDelay(long deactivationDelay) {
        this.deactivationDelay = deactivationDelay;
    }

    public boolean isMonitorStateChange() {
        return monitorStateChange;
    }

    public void setMonitorStateChange(boolean monitorStateChange) {
        this.monitorStateChange = monitorStateChange;
    }

    public long getPeriod() {
        return period;
    }

    public void setPeriod(long period) {
        this.period = period;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public ScheduledFuture getTimerTask() {
        return timerTask;
    }

    public void setTimerTask(ScheduledFuture timerTask) {
        this.timerTask = timerTask;
    }

    public Flapping getFlapping() {
        return flapping;
    }

    public void setFlapping(Flapping flapping) {
        this.flapping = flapping;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Returns the live map itself, so callers that modify it change this trigger's state.
     */
    public Map<ServerContext, VariableTriggerStatus> getStatuses() {
        return statuses;
    }
}
