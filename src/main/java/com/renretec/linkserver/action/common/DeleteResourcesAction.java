/*
 * Works like resource creation in reverse. It lists resources that already exist for the caller in
 * containers available to them, and lets the user tick a "delete" column added to the inherited
 * format. Once the dialog returns, builders are tied back to rows by pattern and name, and each
 * ticked resource is deleted after a feedback message. If the dialog returns null, nothing is
 * deleted.
 */
package com.renretec.linkserver.action.common;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableQuery;
import com.renretec.aggregate.common.datatable.QueryCondition;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.context.RepositoryManager;
import com.renretec.linkserver.context.ResourceBuilder;

public class DeleteResourcesAction extends ModifyResourcesAction
{
  private static TableFormat DELETE_FORMAT;
  
  static
  {
    // The clone keeps the added "delete" column out of the shared inherited FORMAT.
    DELETE_FORMAT = FORMAT.clone();
    DELETE_FORMAT.addField("<delete><B><D=" + Cres.get().getString("delete") + ">");
  }
  
  @Override
  protected ActionResult execute(ServerActionInput parameters) throws ContextException
  {
    final String username = getCallerController().getUsername();

    DataTable data = new DataTable(DELETE_FORMAT.clone());

    RepositoryManager repositoryManager = RepositoryManager.get();

    for (ResourceBuilder builder : repositoryManager.getBuilders())
    {
      if (!repositoryManager.containerAvailable(builder, username, getCallerController()))
        continue;
      
      // Unlike creation, only resources that already exist are offered.
      if (!repositoryManager.exists(builder, username))
        continue;

      DataRecord rec = data.addRecord();
      rec.addString(builder.getContainerPattern());
      rec.addString(builder.getName());
      rec.addString(builder.getTypeDescription());
      rec.addString(builder.getCategory());
      // An empty string stands in for a null subcategory so that the row gets a value in that
      // position.
      rec.addString(builder.getSubcategory() != null ? builder.getSubcategory() : new String());
      rec.addString(builder.getDescription());
    }

    // Rows are ordered by the type column before the table is shown.
    data.sort("type", true);

    data = getProcessor().editData(Cres.get().getString("resources"), data, null, null, null);

    if (data == null)
      return null;

    for (ResourceBuilder builder : repositoryManager.getBuilders())
    {
      // Rows are found by pattern and name together; a builder with no row in the edited table is
      // skipped.
      DataRecord rec = data.select(new DataTableQuery(new QueryCondition[] {
              new QueryCondition("pattern", builder.getContainerPattern()),
              new QueryCondition("name", builder.getName()),      
      }));

      if (rec == null)
        continue;
      
      if (!rec.getBoolean("delete"))
        continue;
      
      getCallerController().sendFeedback(2, Lsres.get().getString("acDeletingResource") + builder.getDescription());

      // Deletion happens one builder at a time, in builder order rather than table order.
      repositoryManager.delete(builder, username);
    }

    return null;
  }
}
