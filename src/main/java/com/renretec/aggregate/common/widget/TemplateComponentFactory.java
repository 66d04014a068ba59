/*
 * Builds the editor palette from WidgetComponentFactory. Each registered key's prototype is
 * checked, and the ones kept become PaletteEntry objects listed under their group. Each entry
 * creates its palette button on first request.
 */
package com.renretec.aggregate.common.widget;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComponent;

import com.renretec.aggregate.common.widget.component.WAbstractComponent;
import com.renretec.aggregate.common.widget.component.WComponent;

/**
 * Palette entries of the registered component types, by group.
 */
public class TemplateComponentFactory
{
  /**
   * One entry per registered type of a palette group that is basic (dependent containers and the
   * root panel are left out), grouped in palette order.
   */
  public static Map<WidgetComponentFactory.ComponentGroup, Collection<TemplateComponent>> getTemplateComponentsByGroup()
  {
    // Every group is put in first, in enum order, so the map keeps palette order and empty groups
    // still appear with an empty list.
    Map<WidgetComponentFactory.ComponentGroup, Collection<TemplateComponent>> res = new LinkedHashMap<WidgetComponentFactory.ComponentGroup, Collection<TemplateComponent>>();
    for (WidgetComponentFactory.ComponentGroup group : WidgetComponentFactory.ComponentGroup.values())
    {
      res.put(group, new ArrayList<TemplateComponent>());
    }
    for (Map.Entry<String, WidgetComponentFactory.ComponentGroup> entry : WidgetComponentFactory.getGroups().entrySet())
    {
      WComponent proto = WidgetComponentFactory.get(entry.getKey());
      // Only WAbstractComponent prototypes can be filtered out; any other WComponent is always
      // listed.
      if (proto instanceof WAbstractComponent && !((WAbstractComponent) proto).isBasic())
      {
        continue;
      }
      // Any non-null group already has a list here, since every enum value was put into the map
      // above.
      res.get(entry.getValue()).add(new PaletteEntry(entry.getKey(), proto.getDescription()));
    }
    return res;
  }
  
  private static class PaletteEntry implements TemplateComponent
  {
    private final String key;
    private final String description;
    private JButton button;
    
    PaletteEntry(String key, String description)
    {
      this.key = key;
      this.description = description;
    }
    
    @Override
    public String getKey()
    {
      return key;
    }
    
    @Override
    public String getComponentName()
    {
      return key;
    }
    
    @Override
    public synchronized JComponent getPaletteRepresentation()
    {
      // The button is made once and then reused; synchronized keeps two threads from creating two
      // buttons, and the client property lets code holding the button find its entry.
      if (button == null)
      {
        button = new JButton(description);
        button.setToolTipText(description);
        button.setFocusable(false);
        button.putClientProperty(TemplateComponent.class, this);
      }
      return button;
    }
  }
}
