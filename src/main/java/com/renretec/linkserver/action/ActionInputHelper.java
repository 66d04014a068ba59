/*
 * Has no state and only static methods. getActionInput expands the mask to contexts and takes the
 * first context that defines the action. It builds that action's input with createInput and
 * optionally passes it through the processor for editing. createInput adds one table-typed field
 * to the format for each GenericActionCommand of the definition.
 */
package com.renretec.linkserver.action;

import java.util.List;

import com.renretec.aggregate.common.action.ActionCommand;
import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.Server;

/**
 * Builds the stored input of an action (to run it later without asking, e.g. from a scheduled job):
 * one record whose table fields, one per parameter command of the action's definition, hold the
 * parameter values (see ServerAction.getParameter).
 */
public class ActionInputHelper
{
  private ActionInputHelper()
  {
  }
  
  /**
   * The input of the named action of the first context matching the mask that has it, filled with
   * the defaults of its parameter commands.
   * 
   * @param edit
   *          true to let the user edit the input through the processor
   * @param processor
   *          processor of a running action to edit the input with, or null
   * @return null when no matching context has the action, the action has no parameters or the
   *         user cancelled editing
   */
  public static DataTable getActionInput(String mask, String actionName, boolean edit, ServerActionCommandProcessor processor, CallerController caller)
  {
    // Contexts are tried in the order the mask expansion returns them. Only the first one that
    // defines the action counts.
    List<Context> contexts = ContextUtils.expandMaskToContexts(mask, Server.getContextManager(), caller);
    
    for (Context con : contexts)
    {
      ActionDefinition def = con.getActionDefinition(actionName);
      
      if (def == null)
      {
        continue;
      }
      
      DataTable input = createInput(def);
      
      // Editing needs all three: an input, the edit flag and a processor. Without a processor the
      // defaults come back unedited even when edit is true.
      if (input != null && edit && processor != null)
      {
        // The dialog title is the description, falling back to the name. If the user cancels,
        // editData's null is returned as the input.
        input = processor.editData(def.getDescription() != null ? def.getDescription() : def.getName(), input, false, false);
      }
      
      // Returns after the first context that has the action, even when its input is null, so later
      // contexts are never tried.
      return input;
    }
    
    return null;
  }
  
  private static DataTable createInput(ActionDefinition def)
  {
    TableFormat format = new TableFormat(1, 1);
    
    for (ActionCommand command : def.getCommands())
    {
      // Commands of other kinds add no field.
      if (command instanceof GenericActionCommand)
      {
        GenericActionCommand gac = (GenericActionCommand) command;
        
        // Each field is of type 'T', and the command's cloned parameters are its default. A
        // command without parameters gives a field with a null default.
        format.addField('T', gac.getType(), gac.getTitle(), gac.getParameters() != null ? gac.getParameters().clone() : null);
      }
    }
    
    // Null when no command qualified, which is how an action without parameters yields no input.
    return format.getFieldCount() > 0 ? new DataTable(format, true) : null;
  }
}
