/*
 * A container that QueriesContextPlugin places under each user. The base class manages the
 * editable children, and buildChild supplies the QueryContext for each one by name.
 */
package com.renretec.linkserver.plugin.context.queries;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.linkserver.context.EditableChildContext;
import com.renretec.linkserver.context.EditableChildrenContext;
import com.renretec.linkserver.user.UserContext;

/**
 * A user's queries: one {@link QueryContext} per query, created by the "create" function from a {@link Query}'s
 * settings.
 */
public class QueriesContext extends EditableChildrenContext
{
  public static final String NAME = "queries";

  public QueriesContext(UserContext userContext)
  {
    // The children are QueryContext instances, and new ones take their settings in Query.FORMAT.
    super(NAME, Lres.get().getString("query"), QueryContext.class, Query.FORMAT);

    setDescription(Lres.get().getString("queries"));
  }

  @Override
  public void setupMyself() throws ContextException
  {
    super.setupMyself();

    // Adds the create action after the base setup has run.
    addCreateAction(true);

    setIconId("st_queries");
  }

  @Override
  protected EditableChildContext buildChild(String name, boolean readOnly, String type) throws ContextException
  {
    // Builds every child the same way, whatever readOnly and type are.
    return new QueryContext(name);
  }
}
