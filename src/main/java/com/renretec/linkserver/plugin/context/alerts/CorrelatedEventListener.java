/*
 * Ends a correlated trigger's activation when the closing event arrives. The event must come from
 * an existing context that defines that event, and the trigger must accept it via
 * processEvent(false, ...). The trigger is then deactivated for that context and the alert status
 * is recomputed. This mirrors DirectEventListener, which activates through processEvent(true,
 * ...).
 */
package com.renretec.linkserver.plugin.context.alerts;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataTableFilter;
import com.renretec.aggregate.common.event.EventHandlingException;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Server;

class CorrelatedEventListener extends AlertEventListener {

    public CorrelatedEventListener(AlertContext alertContext, EventTrigger trigger, DataTableFilter filter) {
        super(alertContext, trigger, filter);
    }

    @Override
    public void handle(Event ev) throws EventHandlingException {
        ServerContext con = Server.getContextManager().get(ev.getContext(), getAlertContext().getCallerController());
        EventDefinition def = con != null ? con.getEventDefinition(ev.getName()) : null;

        // Events whose context cannot be resolved, or that lack a definition there, are ignored
        // silently.
        if (def == null)
                return;

        try {
            Log.ALERTS.debug("Deactivating for: " + con.getPath());

            if (getTrigger().processEvent(false, con, ev)) {
                getTrigger().deactivateFor(getAlertContext(), con);
                getAlertContext().updateStatus();
            }
        } catch (ContextException ex) {
            // A deactivation failure is logged and not rethrown, so the caller sees the event as
            // handled.
            Log.ALERTS.error("Error deactivating event trigger", ex);
        }
    }
}
