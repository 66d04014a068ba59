/*
 * Server action that forwards to another action of the device it is defined on, choosing the
 * target by what the caller can see.
 */
package com.renretec.linkserver.device;

import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.action.ServerAction;
import com.renretec.linkserver.action.common.LaunchDashboardAction;

/**
 * Default action of a device ("manage"): opens the first dashboard installed on the device that the
 * caller may launch; without one, edits the device settings ("configure"), or its properties
 * ("setup") while the caller sees no device setting (none read from the device yet).
 */
public class ManageDeviceAction extends ServerAction {

    @Override
    protected ActionResult execute(ServerActionInput parameters) throws ContextException {
        ServerContext device = getDefiningContext();

        // Action definitions are listed for the caller's controller, so a dashboard the caller may
        // not see is skipped; the first LaunchDashboardAction in the listed order wins.
        for (ActionDefinition ad : (Iterable<ActionDefinition>) device.getActionDefinitions(getCallerController())) {
            if (ad instanceof LaunchDashboardAction)
                return redirect(device, ad, parameters);
        }

        // Only settings in the "remote" group count, and hidden ones are ignored; a single visible
        // setting is enough to choose configure.
        for (VariableDefinition vd : (Iterable<VariableDefinition>) device.getVariableDefinitions(getCallerController(), "remote")) {
            if (!vd.isHidden())
                return redirect(device, "configure", parameters);
        }

        return redirect(device, DefaultDeviceContext.A_SETUP, parameters);
    }
}
