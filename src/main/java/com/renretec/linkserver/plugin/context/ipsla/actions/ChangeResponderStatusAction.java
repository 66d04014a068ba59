/*
 * Toggles the responder flag of the device that defines this action. It reads rttMonApplResponder,
 * writes the opposite truth value back through the same table, and logs the new state. Only the
 * first field of the record is changed before the write.
 */
package com.renretec.linkserver.plugin.context.ipsla.actions;

import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.action.ServerAction;
import com.renretec.linkserver.plugin.context.ipsla.IpSlaContextPlugin;
import com.renretec.linkserver.plugin.context.ipsla.IpSlaHelper;

/**
 * Switches the IP SLA responder of the router on or off (its rttMonApplResponder truth value: 1 enabled, 2
 * disabled).
 */
public class ChangeResponderStatusAction extends ServerAction
{
  public static final String V_RESPONDER = "rttMonApplResponder";
  
  @Override
  protected ActionResult execute(ServerActionInput parameters) throws ContextException
  {
    ServerContext device = getDefiningContext();
    
    DataTable value = device.getVariable(V_RESPONDER, getCallerController());
    
    Object current = value.rec().getValue(0);
    
    // Only an Integer equal to TRUE counts as enabled and is switched to FALSE; any other value,
    // including null, results in TRUE.
    int status = Integer.valueOf(IpSlaHelper.TRUE).equals(current) ? IpSlaHelper.FALSE : IpSlaHelper.TRUE;
    
    value.rec().setValue(0, status);
    
    device.setVariable(V_RESPONDER, getCallerController(), value);
    
    IpSlaContextPlugin.LOGGER.info("IP SLA responder of " + device.getPath() + (status == IpSlaHelper.TRUE ? " enabled" : " disabled"));
    
    // No result is returned to the caller.
    return null;
  }
}
