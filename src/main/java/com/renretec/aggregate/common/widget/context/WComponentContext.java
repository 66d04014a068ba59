/*
 * Declares what every widget component context offers: access to its component and widget, the
 * variable names shared by all components, and the statuses bindings use. Containers call
 * editAcceptedChildVariables on a child's context, which in turn relies on resetConstraintsVD to
 * swap placement variables when the layout changes. resizeTo and getDefaultPropertyName let
 * editors and bindings act on a component without knowing its type.
 */
package com.renretec.aggregate.common.widget.context;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.VariableStatus;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.component.WComponent;

/**
 * Context of a widget component: the component's properties as variables, so that bindings and the
 * properties editor read and write them like any context's variables.
 */
public interface WComponentContext<C extends Context, T extends WComponent> extends Context<C>
{
  /**
   * Names of the variables common to all components; subclasses and bindings refer to properties
   * by these strings.
   */
  String V_ENABLED = "enabled";
  String V_VISIBLE = "visible";
  String V_OPAQUE = "opaque";
  String V_BACKGROUND = "background";
  String V_FOREGROUND = "foreground";
  String V_FONT = "font";
  String V_TOOLTIP_TEXT = "toolTipText";
  String V_CURSOR = "cursor";
  String V_BORDER = "border";
  String V_POPUP_MENU = "popupMenu";
  String V_WIDTH = "width";
  String V_HEIGHT = "height";
  String V_CUSTOM_PROPERTIES = "customProperties";
  
  /**
   * Status of a variable that a binding of the widget writes.
   */
  VariableStatus STATUS_BOUND = new VariableStatus("bound", null);
  
  /**
   * Status of a variable that no binding writes.
   */
  VariableStatus STATUS_EMPTY = new VariableStatus("empty", null);
  
  /**
   * The component whose properties these variables read and write.
   */
  T getComponent();
  
  /**
   * The widget template the component belongs to.
   */
  WidgetTemplate getWidget();
  
  /**
   * Replaces the variables that show the component's placement in its container with those of the
   * layout (WContainer.LAYOUT_GRID or LAYOUT_ABSOLUTE).
   */
  void resetConstraintsVD(int layout);
  
  /**
   * Called on a container's context when a child is put into it: gives the child's context the
   * constraint variables of the container's layout.
   */
  void editAcceptedChildVariables(WComponentContext child);
  
  /**
   * Resizes the component to the rectangle's size (and, in an absolute container, moves it to the
   * rectangle's position); returns the name of the last property changed, or null.
   */
  String resizeTo(java.awt.Rectangle rectangle) throws com.renretec.aggregate.common.context.ContextException;
  
  /**
   * Property bindings of the component usually write or read (e.g. "text"), or null.
   */
  String getDefaultPropertyName();
}
