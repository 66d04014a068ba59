/*
 * Palette window with one tab per component group, each tab holding a horizontally scrolling
 * toolbar of that group's palette widgets. Groups are taken in the key order of
 * TOOL_BAR_NAMES_BY_GROUP and skipped when the factory supplies no components for them. Every
 * component shown is collected in componentSet, and drag support is added to those widgets only
 * when initDNDSource is called.
 */
package com.renretec.aggregate.client.guibuilder;

import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.client.gui.InternalFrame;
import com.renretec.aggregate.common.util.WindowLocation;
import com.renretec.aggregate.common.widget.TemplateComponent;
import com.renretec.aggregate.common.widget.TemplateComponentFactory;
import com.renretec.aggregate.common.widget.WidgetComponentFactory;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.BoxLayout;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;

public class TemplateComponentsPalette extends InternalFrame
{
  public static final String PALETTE_KEY = "Palette";
  private final Set<TemplateComponent> componentSet = new HashSet<TemplateComponent>();
 
  public TemplateComponentsPalette(WindowLocation location)
  {
    super(PALETTE_KEY, Pres.get().getString("gbComponentPalette"), location, null, false, false, "cl_gui_builder_component_palette");

    initView();
  }

  private void initView()
  {
    JTabbedPane palettePane = new JTabbedPane(JTabbedPane.TOP);
    this.setFocusable(false);
    palettePane.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
    palettePane.setFocusable(false);


    Map<WidgetComponentFactory.ComponentGroup, Collection<TemplateComponent>> templateComponentsByGroup =
            TemplateComponentFactory.getTemplateComponentsByGroup();
    for (WidgetComponentFactory.ComponentGroup group : WidgetComponentFactory.TOOL_BAR_NAMES_BY_GROUP.keySet())
    {
      Collection<TemplateComponent> templateComponents = templateComponentsByGroup.get(group);
      if (templateComponents == null || templateComponents.isEmpty())
      {
        continue;
      }

      JToolBar groupToolBar = new JToolBar();
      groupToolBar.setLayout(new BoxLayout(groupToolBar, BoxLayout.X_AXIS));

      for(Iterator iterator = templateComponents.iterator(); iterator.hasNext(); ) {

        TemplateComponent templateComponent = (TemplateComponent) iterator.next();
        groupToolBar.add(templateComponent.getPaletteRepresentation());
        // Separators go only between items, never after the last one.
        if (iterator.hasNext()) groupToolBar.addSeparator();
      }

      groupToolBar.setFloatable(false);
      // Being a set, it makes initDNDSource visit a component only once even if it appears in two
      // groups.
      componentSet.addAll(templateComponents);
      JScrollPane groupToolBarScroll = new JScrollPane(groupToolBar, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
      // The scroll step is a tenth of the toolbar's preferred width: for a 600-pixel toolbar, one
      // click scrolls 60 pixels.
      groupToolBarScroll.getHorizontalScrollBar().setUnitIncrement((int)groupToolBar.getPreferredSize().getWidth() / 10);

      palettePane.addTab((String) WidgetComponentFactory.TOOL_BAR_NAMES_BY_GROUP.get(group), groupToolBarScroll);
    }

    this.add(palettePane);
  }

  public void initDNDSource()
  {
    for (TemplateComponent comp : componentSet)
    {
      initDNDSource(comp);
    }
  }

  public void initDNDSource(TemplateComponent comp)
  {
    // Each palette widget gets its own transfer handler but shares the static mouse drag adapter.
    comp.getPaletteRepresentation().setTransferHandler(new TemplateComponentTransferHandler());
    comp.getPaletteRepresentation().addMouseMotionListener(WorkFormViewer.dragMouseCopyAdapter);
  }

}
