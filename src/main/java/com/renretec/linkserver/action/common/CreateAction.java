/*
 * Wraps a function-call action that creates a child context, then runs a named configure action on
 * the new child if the child offers it. The definition is headless and copies its name,
 * description and icon from the wrapped action. The implementation redirects the create call to
 * the target parent and maps the result to the created child. It then redirects the configure
 * action to that child.
 */
package com.renretec.linkserver.action.common;

import com.renretec.aggregate.common.action.ActionCommand;
import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.action.CallFunctionAction;
import com.renretec.linkserver.action.CallFunctionResult;
import com.renretec.linkserver.action.CreateActionResult;
import com.renretec.linkserver.action.ServerAction;
import com.renretec.linkserver.action.ServerActionDefinition;

public class CreateAction extends ServerActionDefinition
{
  private final CallFunctionAction createActionDefinition;
  private final String configureActionName;
  
  public CreateAction(final CallFunctionAction create, final String configureActionName)
  {
    super(create.getName(), CreateActionImpl.class);
    createActionDefinition = create;
    this.configureActionName = configureActionName;
    
    setHeadless(true);
    setDescription(create.getDescription());
    setIcon(create.getIcon());
  }

  /**
   * Exposes the wrapped create action's commands as this definition's own commands.
   */
  protected void registerCommands()
  {
    for (ActionCommand command : createActionDefinition.getCommands())
      registerCommand(command);
  }
  
  public static class CreateActionImpl extends ServerAction
  {

    @Override
    public ActionResult execute(final ServerActionInput parameters) throws ContextException
    {
      final CreateAction def = (CreateAction)getActionDefinition();
      
      // Without a target parent the action stops before any call, with no result.
      final Context parent = def.createActionDefinition.getTargetContext(getCallerController());
      
      if (parent == null)
        return null;
      
      // The cast relies on the redirected create action returning a CallFunctionResult.
      final CallFunctionResult result = (CallFunctionResult)redirect((ServerContext)parent, def.createActionDefinition, parameters);
      
      final CreateActionResult car = convertCallFunctionResultToCreateActionResult(parent, result, getCallerController());
      
      if (car == null)
        return null;
      
      final ActionDefinition ad = car.getCreatedContext().getActionDefinition(def.configureActionName);
      
      // A child that lacks the configure action is still reported as created.
      if (ad == null)
        return car;
      
      redirect(car.getCreatedContext(), ad, parameters);
      
      return car;
    }
  }
  
  /**
   * Finds the child that a finished create call made. The first input record must have a non-null
   * "name" field, and that name is looked up as a child of the container; input name "dev1" yields
   * child "dev1". A null result, null input or output, empty input, missing field, null name or
   * absent child all give null.
   */
  public static CreateActionResult convertCallFunctionResultToCreateActionResult(final Context container, final CallFunctionResult result, final CallerController caller)
  {
    if (result == null || result.getInput() == null || result.getOutput() == null)
      return null;
    
    if (result.getInput().getRecordCount() < 1 || !result.getInput().getFormat().hasField("name"))
      return null;
    
    final String name = result.getInput().rec().getString("name");
    
    if (name == null)
      return null;
    
    final ServerContext child = (ServerContext)container.getChild(name, caller);
    
    if (child == null)
      return null;
    
    return new CreateActionResult(child);
  }
}
