/*
 * Describes one palette entry: the key of the component type, the name for components made from
 * it, and the Swing component shown in the palette.
 */
package com.renretec.aggregate.common.widget;

import javax.swing.JComponent;

/**
 * Component type offered in the editor's palette: its key, the name of the component it creates
 * and the palette button that is dragged onto the form.
 */
public interface TemplateComponent
{
  String getKey();
  
  /**
   * Name given to the component created from the palette entry (the key; the editor makes it
   * unique).
   */
  String getComponentName();
  
  JComponent getPaletteRepresentation();
}
