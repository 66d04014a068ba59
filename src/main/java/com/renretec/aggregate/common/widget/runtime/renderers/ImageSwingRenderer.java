/*
 * Shows a WImage as an icon on a centred label. The image comes from evaluating the component's
 * expression with the engine's binding processor, or from the component's current image when there
 * is no expression. Any image-related property change recomputes it. Stretch is applied at paint
 * time, so toggling it only needs a repaint.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import com.renretec.aggregate.common.widget.runtime.WidgetBindingProcessor;
import com.renretec.aggregate.common.context.ContextManager;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.widget.component.WImage;
import com.renretec.aggregate.common.widget.context.WImageContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;
import com.renretec.aggregate.common.widget.runtime.WidgetBindingProcessor;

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
        // When stretching, the icon is scaled to the full label size, ignoring aspect ratio and
        // alignment; otherwise the label paints normally.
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
    String expression = getComponent().getExpression();
    // A blank or whitespace-only expression counts as none and falls back to the current image.
    Data data = expression != null && expression.trim().length() > 0 ? evaluateImage(expression) : getComponent().getCurrentImage();
    // Missing image data clears the icon instead of keeping the previous one.
    label.setIcon(data != null && data.getData() != null ? new ImageIcon(data.getData()) : null);
    label.revalidate();
    label.repaint();
  }
  
  /**
   * The image the expression gives: its result is a key of the image table or the image's data.
   * Null when it gives neither or cannot be evaluated yet.
   */
  private Data evaluateImage(String expression)
  {
    WidgetBindingProcessor processor = getEngine().getBindingProcessor();
    if (processor == null)
    {
      return null;
    }
    try
    {
      Object result;
      // Evaluation holds the evaluator's lock, so other users of the same evaluator cannot
      // interleave with it.
      synchronized (processor.getEvaluator())
      {
        result = processor.getEvaluator().evaluate(new Expression(expression));
      }
      if (result instanceof Data)
      {
        return (Data) result;
      }
      // A non-Data result is used as a key: for example, a result of 2 looks up "2" in the image
      // table.
      return result != null ? getComponent().getImageTable().get(result.toString()) : null;
    }
    catch (Exception ex)
    {
      // Any evaluation failure gives no image and is logged only at debug level.
      Log.WIDGETS.debug("Cannot evaluate image expression of " + getComponent().getName() + ": " + ex.getMessage(), ex);
      return null;
    }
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
    // A null label or component is ignored. Unlike updateImage, this always uses the current image
    // and never evaluates an expression.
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
