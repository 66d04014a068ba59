/*
 * Runnable that evaluates one VariableTrigger against every context its mask expands to and keeps
 * the trigger's per-context statuses up to date. Each run first drops statuses for contexts the
 * caller can no longer resolve. For each remaining context it reads the variable and points the
 * shared evaluator's default context and table at it. It then runs either state monitoring with
 * activation and deactivation hysteresis, or change monitoring, and always follows with a flapping
 * check. Expression failures are reported as error events and skip that context; any other
 * exception ends the whole run and is logged.
 */
package com.renretec.linkserver.plugin.context.alerts;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.aggregate.common.expression.DefaultReferenceResolver;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.event.EventHelper;

import java.text.MessageFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class VariableTriggerTimerTask implements Runnable {

    private final VariableTrigger trigger;
    private final AlertContext alertContext;
    /**
     * Built once per task and reused for every context, so its default context and table must be
     * reset before each evaluation.
     */
    private final Evaluator evaluator;

    public VariableTriggerTimerTask(AlertContext alertContext, VariableTrigger trigger) {

        this.alertContext = alertContext;
        this.trigger = trigger;

        DefaultReferenceResolver resolver = new DefaultReferenceResolver();
        resolver.setContextManager(Server.getContextManager());
        resolver.setCallerController(alertContext.getCallerController());

        this.evaluator = new Evaluator(resolver);
    }

    @Override
    public void run() {
        try {
            // Cleanup runs before the mask is expanded so the alert's status is refreshed before
            // new results are added.
            if (trigger.cleanupStatuses(alertContext.getCallerController()))
                alertContext.updateStatus();

            List<Context> contexts = ContextUtils.expandMaskToContexts(trigger.getMask(), Server.getContextManager(), alertContext.getCallerController());

            for (Context ctx : contexts) {

                // The cast assumes every context returned for the mask is a ServerContext.
                ServerContext con = (ServerContext) ctx;

                VariableDefinition vd = con.getVariableDefinition(trigger.getVariable());
                DataTable value = null;
                // An empty variable name means the trigger evaluates its expression without a
                // variable. The context is skipped only when a name is given but the context lacks
                // that variable; otherwise value stays null when there is no definition.
                if (trigger.getVariable().length() > 0 && vd == null) {
                    continue;
                }

                if (vd != null) {
                    value = con.getVariable(vd.getName(), alertContext.getCallerController());
                }

                // References in the expressions resolve against this context and its variable
                // value; this has to happen before monitoring because the evaluator is shared.
                evaluator.getDefaultResolver().setDefaultContext(con);
                evaluator.getDefaultResolver().setDefaultTable(value);

                if (trigger.isMonitorStateChange()) {
                    monitorStateChange(con, vd, evaluator);
                } else {
                    monitorState(con, vd, value, evaluator);
                }

                // Runs in both modes and acts only when a status exists for the context.
                monitorFlapping(con, vd);
            }

        } catch (Exception ex) {
            Log.ALERTS.error("Error executing variable monitor timer task", ex);
        }

    }

    /**
     * The status drives a state machine. No status, or inactive with no time, is idle. Active with
     * a time set is activation hysteresis, and active with no time is raised. Inactive with a time
     * set is deactivation hysteresis. Idle and activation hysteresis test the activation
     * expression; raised and deactivation hysteresis test the deactivation condition.
     */
    private void monitorState(ServerContext con, VariableDefinition vd, DataTable value, Evaluator evaluator) throws ContextException {

        VariableTriggerStatus status = trigger.getStatus(con);
        boolean active = status != null && status.isActiveOrActivationHysteresis() && status.getTime() == null; // Triggered and didn't start either activation or deactivation hysteresis.
        boolean deactivationHysteresis = status != null && !status.isActiveOrActivationHysteresis() && status.getTime() != null;

        if (!active && !deactivationHysteresis) {
            // Null means evaluation failed and an error event was already fired, so the status is
            // left unchanged for this run.
            Boolean activate = evaluateToBoolean(evaluator, trigger.getExpression());

            if (activate == null) {
                return;
            }

            if (activate) {
                // Stamps the current time to start the activation delay; a context already in
                // activation hysteresis keeps its original stamp.
                if (status == null || !status.isActiveOrActivationHysteresis()) { // Starting hysteresis period.
                    Log.ALERTS.debug("Starting activation hysteresis for: " + con.getPath());
                    status = trigger.updateStatus(alertContext, con, true, new Date(), null);
                    alertContext.updateStatus();
                }

                // Example: delay 60000 with hysteresis started at t. A check at t+50 s finds 50000
                // < 60000 and waits; a check at t+60 s raises the alert. With a delay of 0 the
                // alert is raised in the same run that started hysteresis.
                if ((status.getTime() != null)
                        && (new Date().getTime() - status.getTime().getTime() >= trigger.getDelay())) { // Raising alert since hysteresis period elapsed.
                    Log.ALERTS.debug("Activating for: " + con.getPath());
                    String cause = MessageFormat.format(Lsres.get().getString("alCauseVariableState"), vd != null ? vd.toString() : trigger.getVariable(), con.toString());
                    Event alert = alertContext.raiseAlert(trigger, cause, con.getPath(), trigger.getVariable(), trigger.getLevel(), null, value);
                    // A null time with active true marks the raised state, which moves later runs
                    // into the deactivation branch.
                    status = trigger.updateStatus(alertContext, con, true, null, alert);
                    alertContext.updateStatus();
                }
            } else {
                // The expression went false before the delay ran out, so the hysteresis is reset
                // instead of raising an alert.
                if ((status != null) && status.isActiveOrActivationHysteresis() && (status.getTime() != null)) { // Hysteresis period interrupted.
                    status.resetHysteresisTime();
                }
            }
            // Records the boolean sample used later for flapping detection; samples are added only
            // in this idle or activation branch.
            if (status != null)
                status.addValue(activate);
        } else {
            Boolean deactivate;

            // A non-empty deactivator is used as the deactivation condition; otherwise the
            // activation expression is negated. Example: with expression x > 5 and no deactivator,
            // x = 3 evaluates to false, so deactivate is true. In this branch status is never
            // null, because both branch conditions require a status.
            if (trigger.getDeactivator().length() > 0) {
                deactivate = evaluateToBoolean(evaluator, trigger.getDeactivator());
                if (deactivate == null) {
                    return;
                }
            } else {
                deactivate = evaluateToBoolean(evaluator, trigger.getExpression());

                if (deactivate == null) {
                    return;
                }

                deactivate = !deactivate;
            }

            if (deactivate) {
                // Only a raised status starts deactivation hysteresis; one already in deactivation
                // hysteresis keeps its stamp.
                if (status.isActiveOrActivationHysteresis()) { // Starting deactivation hysteresis period.
                    Log.ALERTS.debug("Starting deactivation hysteresis for: " + con.getPath());
                    status = trigger.updateStatus(alertContext, con, false, new Date(), null);
                    alertContext.updateStatus();
                }

                // With the default deactivation delay of 0, deactivation completes in the same run
                // that started the hysteresis.
                if ((status.getTime() != null)
                        && (new Date().getTime() - status.getTime().getTime() >= trigger.getDeactivationDelay())) { // Deactivating since hysteresis period elapsed.
                    Log.ALERTS.debug("Deactivating for: " + con.getPath());
                    status = trigger.updateStatus(alertContext, con, false, null, null);
                    alertContext.updateStatus();
                }
            } else {
                // The activation condition held again during deactivation hysteresis, so that
                // hysteresis is reset and the alert stays raised.
                if (!status.isActiveOrActivationHysteresis()) { // Deactivation hysteresis interrupted.
                    status.resetHysteresisTime();
                }
            }
        }
    }

    /**
     * Raises an alert whenever the expression result differs from the last recorded one. The first
     * run only records a baseline. Example: results 1, 1, 2 give one alert on the third run, with
     * previous state 1 and current state 2.
     */
    private void monitorStateChange(ServerContext con, VariableDefinition vd, Evaluator evaluator) throws ContextException {
        VariableTriggerStatus status = trigger.getStatus(con);
        Object result;

        if (status == null)
            status = trigger.createStatus(con);

        try {
            result = evaluator.evaluate(new Expression(trigger.getExpression()));
        } catch (Exception ex) {
            // On failure no value is recorded, so the next run compares against the last
            // successful result.
            EventHelper.fireInfoEvent(alertContext, EventLevel.ERROR, getErrorMessage(evaluator) + ex.getMessage());
            return;
        }

        if (status.hasValues() && !Util.equals(status.getLastValue(), result)) { // Value changed, raising alert.
            Object previousState = status.getLastValue();
            String cause = MessageFormat.format(Lsres.get().getString("alCauseVariableStateChange"), vd != null ? vd.toString() : trigger.getVariable(), con.toString());
            Map<String, String> details = new LinkedHashMap<String, String>();
            details.put(Cres.get().getString("expression"), trigger.getExpression());
            // Null results are shown with the localized "none" text instead of the string null.
            details.put(Lsres.get().getString("alCurrentState"), (result != null) ? result.toString() : Cres.get().getString("none"));
            details.put(Lsres.get().getString("alPreviousState"), (previousState != null) ? previousState.toString() : Cres.get().getString("none"));

            alertContext.raiseAlert(trigger, cause, con.getPath(), trigger.getVariable(), trigger.getLevel(), details, null);
        }

        status.addValue(result);
    }

    /**
     * detectFlapping returns a percentage when flapping is detected and null otherwise. Only a
     * non-null result raises an alert, and that alert is then recorded in the status's flapping
     * details.
     */
    private void monitorFlapping(ServerContext con, VariableDefinition vd) throws ContextException {
        VariableTriggerStatus status = trigger.getStatus(con);
        if (status != null) {
            Float flapping = status.detectFlapping(alertContext, con, trigger.getFlapping());
            if (flapping != null) {
                String cause = MessageFormat.format(Lsres.get().getString("alCauseFlapping"), vd != null ? vd.toString() : trigger.getVariable(), con.toString());
                Map<String, String> details = new LinkedHashMap<String, String>();
                details.put(Lsres.get().getString("alFlappingPercentage"), String.valueOf(flapping));
                details.put(Lsres.get().getString("alActivationThreshold"), String.valueOf(trigger.getFlapping().getActivationThreshold()));
                details.put(Lsres.get().getString("alFlappingSamples"), String.valueOf(status.getFlappingSampleCount()));

                Event flappingAlert = alertContext.raiseAlert(trigger, cause, con.getPath(), trigger.getVariable(), trigger.getLevel(), details, null);
                status.updateFlappingDetails(alertContext, con, true, flappingAlert);
            }
        }
    }

    /**
     * Returns null after firing an error event; callers treat null as "skip this context for this
     * run".
     */
    private Boolean evaluateToBoolean(Evaluator evaluator, String expression) {
        try {
            return evaluator.evaluateToBoolean(new Expression(expression));
        } catch (Exception ex) {
            EventHelper.fireInfoEvent(alertContext, EventLevel.ERROR, getErrorMessage(evaluator) + ex.getMessage());
            return null;
        }
    }

    /**
     * Names the context being evaluated in the message, or uses an empty string when no default
     * context is set.
     */
    private String getErrorMessage(Evaluator evaluator) {
        String target = evaluator.getDefaultResolver().getDefaultContext() != null ? evaluator.getDefaultResolver().getDefaultContext().toString() : new String();
        return MessageFormat.format(Lsres.get().getString("alTriggerExprEvaluationFailed"), target);
    }
}
