package com.renretec.aggregate.client.guibuilder;

/**
 * Basic interface for any change, so that all types of changes can be processed uniformly.
 * The invoke method performs the change and returns its string result. Returning
 * DO_NOT_SAVE (null) means the change is not saved.
 */
public interface Change
{
  /**
   * Since this is null, callers detect it with a null check.
   */
  public String DO_NOT_SAVE = null;

  public String invoke();
}
