package com.renretec.aggregate.client.guibuilder.editableComponent;

import com.renretec.aggregate.common.widget.WConstraints;
import com.renretec.aggregate.common.widget.component.WComponent;

import java.awt.Point;
import java.beans.PropertyChangeEvent;

import javax.swing.JPanel;

/**
 * An interface for editable containers, intended to provide the required
 * operations on their constraints, placement and possible auxiliary cleanups
 * 
 * 
 */
public interface ContainerEditableComponent
{
  /**
   * This places the given component inside this container.
   */
  public void placeSubComponent(WComponent component);
  
  /**
   * Allows to issue various post-drop cleanups for containers
   */
  public boolean cleanContainer();
  
  /**
   * In this method a container received the call to make all its direct edit
   * decorations, to illustrate it's nature and make it available for edition
   */
  public void addEditorModeDecorations();
  
  /**
   * In this method a container received the call to get rid of all its direct
   * edit decorations, to return its visual appearance back to the natural one
   */
  public void removeEditorModeDecorations();
  
  /**
   * This rebuilds this container's wrapper around its core component.
   */
  public void reinitCoreComponent();

  public void checkChildConstraintsAcceptable(PropertyChangeEvent evt);
  
  /**
   * This returns the constraints a new child gets when dropped at the given screen location.
   */
  public WConstraints getChildDefaultConstraints(String targetInButtons, Point locationOnScreen);

  /**
   * This is the inner panel that holds the children, and it may be null.
   */
  public JPanel getCoreComponent();
  
  /**
   * Removes the auxiliary listeners added by this container.
   */
  public void removeAuxiliaryListeners();
}
