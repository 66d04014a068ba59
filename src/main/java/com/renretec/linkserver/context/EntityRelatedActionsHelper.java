/*
 * Registers context-menu actions for variables and events with the server's context manager.
 * initVariableActions adds four variable actions: sync options and statistics carry a device
 * context path mask with both parts set to "*" and a "remote" group name, while change history and
 * variable info pass a null mask and group and are placed under "utilities". initEventActions adds
 * one event action, the event definition view, also under "utilities".
 */
package com.renretec.linkserver.context;

import com.renretec.aggregate.common.action.EntityRelatedActionDescriptor;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.EntityGroupHelper;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;

public class EntityRelatedActionsHelper
{

  public static void initVariableActions()
  {
    String mask = ContextUtils.deviceContextPath("*", "*");

    // Update synchronization settings
    EntityRelatedActionDescriptor ac = new EntityRelatedActionDescriptor(mask, EntityGroupHelper.createGroupName("remote"), null, "editVariableSyncOptions", Lsres.get().getString("devEditSyncOptions"), "var_sync");
    Server.getContextManager().addVariableAction(ac);

    // View variable change history
    ac = new EntityRelatedActionDescriptor(null, null, "utilities", "variableHistory", Lsres.get().getString("acViewChangeHistory"), "cm_history");
    Server.getContextManager().addVariableAction(ac);

    // View variable info
    ac = new EntityRelatedActionDescriptor(null, null, "utilities", "variableInfo", Lsres.get().getString("acViewVariableInfo"), "cm_variable");
    Server.getContextManager().addVariableAction(ac);

    // Recomputes the same mask used for the sync options action.
    mask = ContextUtils.deviceContextPath("*", "*");

    // View statistics
    ac = new EntityRelatedActionDescriptor(mask, EntityGroupHelper.createGroupName("remote"), null, "viewStatistics", Lsres.get().getString("devViewStatistics"), "var_statistics");
    Server.getContextManager().addVariableAction(ac);
  }

  public static void initEventActions()
  {
    // View event definition
    EntityRelatedActionDescriptor ac = new EntityRelatedActionDescriptor(null, null, "utilities", "eventInfo", Lsres.get().getString("acViewEventDef"), "cm_event");
    Server.getContextManager().addEventAction(ac);
  }

}
