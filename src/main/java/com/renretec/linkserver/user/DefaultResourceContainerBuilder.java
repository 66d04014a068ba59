/*
 * Manages one resource context per user, located at the pattern with every '%' replaced by the
 * user name. build runs the buildImpl hook, then requires that context to exist and starts it if
 * the user context is already started. dismantle requires the context to exist, stops it if it is
 * running, then runs dismantleImpl. Availability is read from the user context's "resources"
 * table.
 */
package com.renretec.linkserver.user;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextRuntimeException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;

/**
 * Default implementation of ResourceContainerBuilder.
 */
public abstract class DefaultResourceContainerBuilder implements ResourceContainerBuilder {

  private String pattern;

  public DefaultResourceContainerBuilder(String pattern) {

    this.pattern = pattern;
  }

  @Override
  public String getPattern() {

    return pattern;
  }

  @Override
  public void build(UserContext uc) throws ContextException {

    buildImpl(uc);

    Context res = get(uc);

    // The default buildImpl creates nothing, so a subclass must create the context at getPath or
    // build fails here.
    if (res == null) {

      throw new ContextException("Context was not created: " + getPath(uc));
    }

    if (uc.isStarted()) {
      res.start();
    }
  }

  protected void buildImpl(UserContext uc) throws ContextException {
  }

  @Override
  public void dismantle(UserContext uc) throws ContextException {

    Context con = get(uc);

    if (con == null) {

      throw new ContextException("Context does not exists: " + getPath(uc));
    }

    // The stop happens before dismantleImpl, so the hook always sees a stopped context.
    if (con.isStarted()) {
      con.stop();
    }

    dismantleImpl(uc);
  }

  protected void dismantleImpl(UserContext uc) throws ContextException {
  }

  @Override
  public boolean available(UserContext uc) {

    try {

      DataTable resources = uc.getVariable("resources", uc.getContextManager().getCallerController());

      DataRecord resourceRec = resources.select("pattern", pattern);

      return resourceRec.getBoolean("available");

    } catch (ContextException ex) {

      // available declares no checked exception, so failures are rethrown unchecked.
      throw new ContextRuntimeException(ex);
    }

  }

  @Override
  public boolean exists(UserContext uc) {

    return get(uc) != null;
  }

  private String getPath(UserContext uc) {
    // For example, the pattern "modules/%" and the user "admin" give "modules/admin".
    return pattern.replace("%", uc.getName());
  }

  private Context get(UserContext uc) {

    return uc.get(getPath(uc), uc.getContextManager().getCallerController());
  }
}
