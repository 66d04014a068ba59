package com.renretec.linkserver.user;

import com.renretec.aggregate.common.context.ContextException;

/**
 * Class that implements such logic related to user resources as
 * <br/> - creation of resource container in user context
 * <br/> - adding resource specific resource specific rules to user profile
 * <br/> - dismantling resource container
 * <br/> - removing resource specific resource specific rules to user profile
 */
public interface ResourceContainerBuilder {

  /**
   * Returns user context specific path to the resource container,  for example "modules/station1"
   * Absolute context path (for example, "/users/admin/modules/station1/" ) is not supported
   */
  public String getPattern();

  /**
   * Returns true if given resource is available in current context edition
   */
  public boolean available(UserContext uc);

  /**
   * Returns true if resource is already created
   */
  public boolean exists(UserContext uc);

  /**
   * Creates the resource container in the given user context; the default implementation also
   * starts it if that context is running.
   */
  public void build(UserContext uc) throws ContextException;

  /**
   * Removes the container; the default implementation throws if it is absent and stops it first.
   */
  public void dismantle(UserContext uc) throws ContextException;

}
