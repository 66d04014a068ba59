/*
 * Constants shared across the widget code: the binding schema for components, the property group
 * for custom properties, the names of all placement properties, localised anchor titles, and the
 * check for valid component names.
 */
package com.renretec.aggregate.common.widget;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import com.renretec.aggregate.common.context.ContextUtils;

/**
 * Names and titles shared by the widget model, runtime and editor.
 */
public class WidgetConstants
{
  /**
   * Schema of references to widget components in bindings: "form/label1:text".
   */
  public static final String FORM_SCHEMA = "form";
  
  /**
   * Built from the default group and a localised title, so its text depends on the resources
   * loaded at class initialisation.
   */
  public static final String GROUP_CUSTOM_PROPERTIES = ContextUtils.createGroup(ContextUtils.GROUP_DEFAULT, Res.get().getString("wCustomProperties"));
  
  /**
   * Properties of grid and absolute constraints, as shown in component contexts and announced by
   * components when their placement changes.
   */
  public static final List<String> CONSTRAINTS_PROPERTIES_LIST = Collections.unmodifiableList(Arrays.asList("gridx", "gridy", "gridwidth", "gridheight", "weightx", "weighty", "anchor", "fill",
      "insetsTop", "insetsLeft", "insetsBottom", "insetsRight", "xCoordinate", "yCoordinate", "zOrder"));
  
  /**
   * Titles for the nine GridBagConstraints anchor positions, read from resources once when the
   * class loads.
   */
  public static final String ANCHOR_CENTER_TITLE = Res.get().getString("wAnchorCenter");
  public static final String ANCHOR_NORTH_TITLE = Res.get().getString("wAnchorNorth");
  public static final String ANCHOR_NORTHEAST_TITLE = Res.get().getString("wAnchorNortheast");
  public static final String ANCHOR_EAST_TITLE = Res.get().getString("wAnchorEast");
  public static final String ANCHOR_SOUTHEAST_TITLE = Res.get().getString("wAnchorSoutheast");
  public static final String ANCHOR_SOUTH_TITLE = Res.get().getString("wAnchorSouth");
  public static final String ANCHOR_SOUTHWEST_TITLE = Res.get().getString("wAnchorSouthwest");
  public static final String ANCHOR_WEST_TITLE = Res.get().getString("wAnchorWest");
  public static final String ANCHOR_NORTHWEST_TITLE = Res.get().getString("wAnchorNorthwest");
  
  /**
   * One ASCII letter or underscore, followed by any number of ASCII letters, digits or
   * underscores.
   */
  private static final Pattern VALID_RESOURCE_ID = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");
  
  /**
   * A component (resource) name must be a non-empty identifier: letters, digits and underscores,
   * not starting with a digit, since it becomes a context name and a part of binding references.
   */
  public static boolean hasInvalidResourceID(String id)
  {
    // Examples: "label1" and "_x" pass, while "1label", "my-label", "" and null fail; matches()
    // requires the whole string to fit, so "a b" also fails.
    return id == null || !VALID_RESOURCE_ID.matcher(id).matches();
  }
}
