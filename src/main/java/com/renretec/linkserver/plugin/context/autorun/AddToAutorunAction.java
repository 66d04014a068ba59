/*
 * Runs on the autorun container and builds one autorun entry interactively. It gets the source
 * context through drag-and-drop or a prompt, asks for one of that context's actions, creates the
 * entry as a new child of the container, and redirects to that child's configure action. Returning
 * null at any step means the user cancelled or no action was available, and nothing is created.
 */
package com.renretec.linkserver.plugin.context.autorun;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.action.ServerAction;

import java.util.List;

/**
 * Adds an autorun entry for a context dropped on (or chosen for) the autorun container: the user
 * picks one of the context's actions, and an enabled entry running it on that context is created.
 * Its properties open next.
 */
public class AddToAutorunAction extends ServerAction
{
  @Override
  protected ActionResult execute(ServerActionInput parameters) throws ContextException
  {
    // This action is defined on the autorun container, so the defining context is always that
    // container type.
    AutorunActionsContext container = (AutorunActionsContext) getDefiningContext();
    
    // Null means no source context was dropped or chosen.
    Context source = getProcessor().fetchDnDSourceContext(Lsres.get().getString("autorunAddToAutorun"), getActionDefinition(), parameters, getCallerController(), container.getPath());
    
    if (source == null)
    {
      return null;
    }
    
    List<ActionDefinition> actions = source.getActionDefinitions(getCallerController());
    
    if (actions.isEmpty())
    {
      // Without actions there is nothing to run, so the user sees an error message and no entry is
      // created.
      getProcessor().showMessage(Cres.get().getString("error"), Lsres.get().getString("autorunNoActions") + source, 3);
      return null;
    }
    
    FieldFormat ff = FieldFormat.create("<action><S><D=" + Cres.get().getString("action") + ">");
    for (ActionDefinition def : actions)
    {
      // The stored value is the action name; the label is its description, or the name when the
      // description is missing.
      ff.addSelectionValue(def.getName(), def.getDescription() != null ? def.getDescription() : def.getName());
    }
    ff.setDefault(actions.get(0).getName());
    
    TableFormat format = new TableFormat(1, 1);
    format.addField(ff);
    
    // The choice is edited in a one-record table; a null result means the dialog was cancelled.
    DataTable choice = getProcessor().editData(Lsres.get().getString("autorunAddToAutorun") + ": " + source, new DataTable(format, true), "st_autorun", null, null);
    
    if (choice == null)
    {
      return null;
    }
    
    String actionName = choice.rec().getString("action");
    // The chosen definition can be null, and the description then falls back to the action name.
    ActionDefinition chosen = source.getActionDefinition(actionName);
    
    AutorunAction autorunAction = new AutorunAction();
    // The action name is cut to 48 characters and made unique among the container's children, so
    // adding the same action twice works.
    autorunAction.setName(container.generateChildName(StringUtils.makeName(actionName, 48)));
    autorunAction.setDescription(StringUtils.makeName((chosen != null && chosen.getDescription() != null ? chosen.getDescription() : actionName) + " - " + source, 100));
    autorunAction.setEnabled(true);
    // The mask is the source's exact path, so the entry matches only that one context.
    autorunAction.setMask(source.getPath());
    autorunAction.setAction(actionName);
    
    // The child is created from the bean's data table and then cast to the entry context type so
    // its configure action can be opened.
    Context child = container.createChild(getCallerController(), autorunAction.getName(), false, autorunAction.toDataTable());
    
    return redirect((AutorunActionContext) child, "configure", parameters);
  }
}
