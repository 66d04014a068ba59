/*
 * Lets the user drag a template context onto the editable-children context that defines this
 * action, then copies it through that context's "makeCopy" function. The new name and description
 * are derived from the template. A copy into the template's own parent lets the user edit them and
 * retries after each failure; a copy elsewhere calls makeCopy directly. Per-item results are shown
 * only when an item failed.
 */
package com.renretec.linkserver.action.common;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.action.ServerAction;
import com.renretec.linkserver.context.EditableChildrenContext;

import java.text.MessageFormat;

public class CreateFromTemplateAction extends ServerAction 
{
  /**
   * Form holding the copy's new name and description; the static block below adds both fields.
   */
  private static final TableFormat COPY_PROPERTIES_FORMAT = new TableFormat (1, 1);
  
  static
  {
    COPY_PROPERTIES_FORMAT.addField("<" + "name" + "><S><D=" + Lsres.get().getString("ecNewName") + ">");
    COPY_PROPERTIES_FORMAT.addField("<" + "description" + "><S><D=" + Lsres.get().getString("ecNewDescription") + ">");
  }
  
  @Override
  public ActionResult execute(final ServerActionInput parameters) throws ContextException
  {
    final EditableChildrenContext def = (EditableChildrenContext)getDefiningContext();
    
    final Context accepted = getProcessor().fetchDnDSourceContext(Lsres.get().getString("ecSelectTemplate"), getActionDefinition(), parameters, 
    		getCallerController(), def.getPath()); 
    
    if (accepted == null)
      return null;
    
    // A same-parent copy is detected by comparing the defining context's path with the template
    // parent's path.
    final boolean cloneToSameParent = def.getPath().equals(accepted.getParent().getPath());
    
    // Only a same-parent copy gets the suffix: template "pump" becomes "pump_copy" before
    // generateChildName picks the final free name.
    final String newNameSource = cloneToSameParent ? accepted.getName() + "_copy" : accepted.getName(); 
    final String newName = def.generateChildName(newNameSource);
    final String newDesc = cloneToSameParent ? MessageFormat.format(Lsres.get().getString("ecCopyOf"), accepted.getDescription()) : accepted.getDescription();
    
    DataTable copyProps = new DataTable(COPY_PROPERTIES_FORMAT, newName, newDesc);
    
    // Copying into the same parent requires asking for new copy properties
    // Otherwise just copy.
    
    if (cloneToSameParent)
    {
      boolean error;
      
      do
      {
        // Reset on each pass so that a makeCopy call which throws nothing ends the loop.
        error = false;
        
        copyProps = getProcessor().editData(Lsres.get().getString("ecCloneProperties"), copyProps, "cm_make_copy", "ls_actions_create_from_template", null);
        
        // A null dialog result aborts before anything is copied.
        if (copyProps == null)
          return null;
  
        try
        {
          final DataTable res = def.callFunction("makeCopy", getCallerController(), accepted.getPath(), 
          		copyProps.rec().getString("name"),
          		copyProps.rec().getString("description"));
          
          logErrors(res);
        }
        catch (Exception ex)
        {
          getProcessor().showError(ex);
          error = true;
        }
      }
      while (error);
    }
    else
    {
      final DataTable res = def.callFunction("makeCopy", getCallerController(), accepted.getPath(), 
      		copyProps.rec().getString("name"),
      		copyProps.rec().getString("description"));
      
      logErrors(res);
    }
    
    return null;
  }

  /**
   * Shows the result table only when a record has "successful" false; the loop stops scanning at
   * the first such record.
   */
  private void logErrors(final DataTable res)
  {
    boolean errorsFound = false;
    
    for (DataRecord rec : res)
    {  
      if (!rec.getBoolean("successful"))
      {
        errorsFound = true;
        break;
      }
    }
    
    if (errorsFound)
      getProcessor().editData(Cres.get().getString("errors"), res, true, true);
  }
}
