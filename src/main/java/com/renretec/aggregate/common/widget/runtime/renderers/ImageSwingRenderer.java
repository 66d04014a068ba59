package com.renretec.aggregate.common.widget.runtime.renderers;

import com.renretec.aggregate.common.widget.runtime.WidgetBindingProcessor;
import com.renretec.aggregate.common.context.ContextManager;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.widget.component.WImage;
import com.renretec.aggregate.common.widget.context.WImageContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;

/**
 * Shows the component's current image, at its own size or stretched over the render.
 */
public class ImageSwingRenderer extends DefaultSwingComponentRenderer<WImage, WImageContext, JLabel, SwingRendererSupport>
{
  public ImageSwingRenderer(WImageContext componentContext, AbstractSwingWidgetEngine engine)
  {
    super(componentContext, engine);
  }
  
  @Override
  public JLabel createRender()
  {
    JLabel label = new JLabel()
    {
      @Override
      protected void paintComponent(Graphics g)
      {
        if (ImageSwingRenderer.this.getComponent().isStretch() && getIcon() instanceof ImageIcon)
        {
          Image image = ((ImageIcon) getIcon()).getImage();
          g.drawImage(image, 0, 0, getWidth(), getHeight(), null);
          return;
        }
        super.paintComponent(g);
      }
    };
    label.setHorizontalAlignment(SwingConstants.CENTER);
    updateImage(label);
    return label;
  }
  
  public void updateImage(JLabel label)
  {
    Data data = getComponent().getCurrentImage();
    label.setIcon(data != null && data.getData() != null ? new ImageIcon(data.getData()) : null);
    label.revalidate();
    label.repaint();
  }
  
  @Override
  public void componentPropertyChanged(String property)
  {
    if ("image".equals(property) || "imageTable".equals(property) || "currentImage".equals(property) || "expression".equals(property) || "stretch".equals(property))
    {
      updateImage(getRender());
      return;
    }
    super.componentPropertyChanged(property);
  }
  
  /**
   * Shows the component's current image in the label.
   */
  public static void resetRenderIcon(ContextManager contextManager, JLabel label, WidgetBindingProcessor bindingProcessor, WImage component)
  {
    if (label == null || component == null)
    {
      return;
    }
    Data data = component.getCurrentImage();
    label.setIcon(data != null && data.getData() != null ? new ImageIcon(data.getData()) : null);
    label.revalidate();
    label.repaint();
  }
}
