package com.renretec.aggregate.common.widget.runtime.renderers;

import java.awt.Graphics;
import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.widget.component.WRootPanel;
import com.renretec.aggregate.common.widget.context.WRootPanelContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;
import com.renretec.aggregate.common.widget.runtime.renderers.containers.PanelSwingRenderer;

/**
 * The widget's root panel: a panel that may draw a background image (centred, or stretched over
 * the panel for any other alignment).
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
    return new JPanel()
    {
      @Override
      protected void paintComponent(Graphics g)
      {
        super.paintComponent(g);
        Data data = RootPanelSwingRenderer.this.getComponent().getBackgroundImage();
        if (data == null || data.getData() == null)
        {
          return;
        }
        Image image = new ImageIcon(data.getData()).getImage();
        int w = image.getWidth(null);
        int h = image.getHeight(null);
        if (w <= 0 || h <= 0)
        {
          return;
        }
        if (RootPanelSwingRenderer.this.getComponent().getBackgroundImageAlignment() == SwingConstants.CENTER)
        {
          g.drawImage(image, (getWidth() - w) / 2, (getHeight() - h) / 2, null);
        }
        else
        {
          g.drawImage(image, 0, 0, getWidth(), getHeight(), null);
        }
      }
    };
  }
  
  @Override
  public void componentPropertyChanged(String property)
  {
    if (WRootPanel.V_BACKGROUND_IMAGE.equals(property) || WRootPanel.V_BACKGROUND_IMAGE_ALIGNMENT.equals(property))
    {
      getRender().repaint();
      return;
    }
    super.componentPropertyChanged(property);
  }
}
