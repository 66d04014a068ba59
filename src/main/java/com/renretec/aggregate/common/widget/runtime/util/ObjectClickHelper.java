/*
 * Runs the default action of an object's context through the given remote connector when the
 * object is clicked.
 */
package com.renretec.aggregate.common.widget.runtime.util;

import com.renretec.aggregate.client.operation.InvokeActionOperation;
import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.util.RemoteConnector;

public class ObjectClickHelper {
    public static void processClick(Context c, RemoteConnector connector) {
        // A null context, or one with no default action, is ignored without error.
        if (c != null) {
            ActionDefinition actionDef = ContextUtils.getDefaultActionDefinition(c, null);

            if (actionDef != null) {
                InvokeActionOperation.invoke(actionDef.getName(), c, connector, null);
            }
        }
    }
}
