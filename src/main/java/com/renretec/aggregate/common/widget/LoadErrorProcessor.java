package com.renretec.aggregate.common.widget;

import java.util.Map;

import com.renretec.aggregate.common.context.EntityReference;

/**
 * Decides what happens when a part of a widget template cannot be read: a whole component, or one
 * property of a component.
 */
public interface LoadErrorProcessor
{
  /**
   * @return true to go on without the component, false to fail the load
   */
  boolean processComponentLoadError(Exception e, String component);
  
  /**
   * @return true to go on without the property, false to fail the load
   */
  boolean processPropertyLoadError(Exception e, String property, String component);
  
  /**
   * The errors passed over, by component (context) and property (entity, null for a whole
   * component).
   */
  Map<EntityReference, Exception> getErrors();
}
