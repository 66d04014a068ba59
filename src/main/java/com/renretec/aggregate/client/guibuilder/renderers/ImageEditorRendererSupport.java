/*
 * Editor support for an image widget that keeps the editable wrapper's size matched to the
 * rendered label and refreshes the icon when the image source changes. initView copies the
 * render's preferred size to the wrapper as both its preferred and its minimum size, then
 * refreshes the parent's width.
 */
package com.renretec.aggregate.client.guibuilder.renderers;

import com.renretec.aggregate.common.widget.component.WImage;
import com.renretec.aggregate.common.widget.context.WImageContext;
import com.renretec.aggregate.common.widget.runtime.renderers.AbstractSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.ImageSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.SwingRendererSupport;

import javax.swing.JLabel;

public class ImageEditorRendererSupport extends DefaultEditorComponentRendererSupport<WImage, WImageContext, JLabel>
{
  public ImageEditorRendererSupport(AbstractSwingRenderer<WImage, WImageContext, JLabel, SwingRendererSupport> renderer)
  {
    super(renderer);
  }
  
  @Override
  public void initView()
  {
    super.initView();
    
    getEditableComponent().setPreferredSize(getRenderer().getRender().getPreferredSize());
    // The minimum is also set to the preferred size so that a layout cannot shrink the wrapper
    // below the image.
    getEditableComponent().setMinimumSize(getRenderer().getRender().getPreferredSize());
    
    refreshParentWidth();
  }

  @Override
  public void componentPropertyChanged(String prop)
  {
    if (prop.equals("imageTable") || prop.equals("expression"))
    {
      // After the icon is reset, height and width are reset so that they follow the new image.
      handleImagePropertyChange();
      resetHeight();
      resetWidth();
    }
    
    super.componentPropertyChanged(prop);
  }
  
  protected void handleImagePropertyChange()
  {
    ImageSwingRenderer.resetRenderIcon(getGuiBuilder().getServerContextManager(),getRenderer().getRender(), getGuiBuilder().getBindingProcessor(), getRenderer().getComponent());
    
    // Looks up the renderer registered in the GUI builder under this component's name, validates
    // its editable component when one exists, and updates the render's UI so the new icon shows.
    AbstractEditorRenderer renderer = getGuiBuilder().getComponentRenderer(getRenderer().getComponentContext().getName());
    
    if(renderer.getEditableComponent()!=null)
    {
      renderer.getEditableComponent().validate();
    }
      
    renderer.getRender().updateUI();
  }
}
