/*
 * Provides the non-drawing tool. Activating it hides the overlay panel instead of showing it, and
 * its icon and description are fixed rather than taken from a sample component.
 */
package com.renretec.aggregate.client.guibuilder.mouseTools;

import com.renretec.aggregate.client.guibuilder.GUIBuilder;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.widget.WEmptyComponent;
import com.renretec.aggregate.common.widget.component.WComponent;

public class SelectionTool extends MouseTool
{

  public SelectionTool(GUIBuilder guiBuilder)
  {
    super(guiBuilder);
  }

  @Override
  public WComponent createComponent(String name)
  {
    // No method here calls addComponent, so this component only fills the constructor's sample.
    return new WEmptyComponent();
  }

  @Override
  public void activate()
  {
    // super.activate is skipped because it would enable the overlay.
    guiBuilder.disableMouseToolOverlayPanel();
    guiBuilder.getWorkPane().repaint();
  }

  @Override
  public String getIcon()
  {
    return "gb_tool_select";
  }

  @Override
  public String getDescription()
  {
    return Cres.get().getString("select");
  }
}
