/*
 * Exception for errors in reading, writing or applying widget templates, with a message and
 * optionally the cause it wraps.
 */
package com.renretec.aggregate.common.widget;

import com.renretec.aggregate.common.AggreGateException;

/**
 * Error in a widget: a template that cannot be read or written, or a component setting that cannot
 * be applied.
 */
public class WidgetException extends AggreGateException
{
  public WidgetException(String message)
  {
    super(message);
  }
  
  public WidgetException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
