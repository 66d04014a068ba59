/*
 * Lets a listener for a component's ancestor changes implement only some of the three callbacks.
 * Each default body ignores its event.
 */
package com.renretec.aggregate.client.util;

import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

/**
 * Ancestor listener with empty methods, to override the ones needed.
 */
public abstract class AncestorAdapter implements AncestorListener
{
  @Override
  public void ancestorAdded(AncestorEvent event)
  {
  }
  
  @Override
  public void ancestorRemoved(AncestorEvent event)
  {
  }
  
  @Override
  public void ancestorMoved(AncestorEvent event)
  {
  }
}
