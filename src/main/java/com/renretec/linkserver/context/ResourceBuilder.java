package com.renretec.linkserver.context;

import com.renretec.aggregate.common.context.ContextException;

/**
 * Implementing the interface allows for creating embedded resources of various types.
 */

public interface ResourceBuilder
{
  String getPathPattern();

  String getContainerPattern();

  String getName();

  String getTypeDescription();

  String getCategory();

  String getSubcategory();

  String getDescription();
  
  boolean isAutoCreate();
  
  /**
   * Path of the container for the given user's resource. RepositoryManager checks that it
   * resolves.
   */
  String getContainerPath(String username);

  String getPath(String username);

  /**
   * Failures are logged by RepositoryManager.build.
   */
  void build(String username) throws ContextException;

}
