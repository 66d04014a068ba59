/*
 * Makes the widget's root panel as a PanelWithBackground whose image and alignment follow the root
 * component's background properties. createPanel builds the panel and applies both through one
 * helper. The same helper reapplies them whenever either background property changes, and all
 * other properties fall through to the ordinary panel renderer.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.widget.component.WRootPanel;
import com.renretec.aggregate.common.widget.context.WRootPanelContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;
import com.renretec.aggregate.common.widget.runtime.PanelWithBackground;
import com.renretec.aggregate.common.widget.runtime.renderers.containers.PanelSwingRenderer;

/**
 * The widget's root panel: a panel drawing the component's background image with its alignment
 * (see PanelWithBackground).
 */
public class RootPanelSwingRenderer extends PanelSwingRenderer<WRootPanel, WRootPanelContext>
{
  public RootPanelSwingRenderer(WRootPanelContext componentContext, AbstractSwingWidgetEngine engine)
  {
    super(componentContext, engine);
  }
  
  @Override
  protected JPanel createPanel()
  {
    PanelWithBackground panel = new PanelWithBackground(null, 0);
    applyBackgroundImage(panel);
    return panel;
  }
  
  private void applyBackgroundImage(PanelWithBackground panel)
  {
    Data data = getComponent().getBackgroundImage();
    // The image bytes are decoded through ImageIcon; missing data or missing bytes clears the
    // image rather than keeping the old one.
    panel.setImage(data == null || data.getData() == null ? null : new ImageIcon(data.getData()).getImage());
    panel.setImageAlignment(getComponent().getBackgroundImageAlignment());
  }
  
  @Override
  public void componentPropertyChanged(String property)
  {
    if (WRootPanel.V_BACKGROUND_IMAGE.equals(property) || WRootPanel.V_BACKGROUND_IMAGE_ALIGNMENT.equals(property))
    {
      // The cast relies on the render being the panel that createPanel made.
      applyBackgroundImage((PanelWithBackground) getRender());
      // Both background properties are handled wholly here and are not passed on to the
      // superclass.
      return;
    }
    super.componentPropertyChanged(property);
  }
}
