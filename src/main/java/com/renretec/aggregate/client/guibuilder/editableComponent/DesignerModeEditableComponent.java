/*
 * Designer-mode wrapper that displays a render component without making it a live child. The
 * render component sits in a border panel, and a CellRendererPane stamps that panel over this
 * component's bounds each time it paints. A property listener on the model component copies
 * changes of the "opaque" property onto the border panel and the render component. stop() must be
 * called to detach this listener from the model component.
 */
package com.renretec.aggregate.client.guibuilder.editableComponent;

import com.renretec.aggregate.client.guibuilder.GBWorkPane;
import com.renretec.aggregate.common.widget.component.WAbstractComponent;
import com.renretec.aggregate.common.widget.context.WComponentContext;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.CellRendererPane;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.Border;

public class DesignerModeEditableComponent extends EditableComponent
{
  private CellRendererPane pane;
  private JPanel           borderPanel;
  private PropertyChangeListener listener;

  public DesignerModeEditableComponent(WComponentContext compContext, GBWorkPane gbWorkPane, final JComponent renderComponent)
  {
    super(gbWorkPane, compContext);
    // Only "opaque" changes are handled. The border panel starts non-opaque whatever the model
    // says until such a change arrives.
    listener = new PropertyChangeListener() {
      @Override
      public void propertyChange(PropertyChangeEvent evt)
      {
        WAbstractComponent comp = (WAbstractComponent) getComponentContext().getComponent();
        if (evt.getPropertyName().equals("opaque"))
        {
          borderPanel.setOpaque(comp.isOpaque());
          renderComponent.setOpaque(comp.isOpaque());
        }
      }
    };
    compContext.getComponent().addPropertyChangeListener(listener);
    
    borderPanel = new JPanel();
    borderPanel.setLayout(new GridBagLayout());
    
    GridBagConstraints c = new GridBagConstraints();
    c.fill = GridBagConstraints.BOTH;
    c.weightx = 1;
    c.weighty = 1;
    borderPanel.add(renderComponent, c);
    
    pane = new CellRendererPane();
    pane.add(borderPanel);
    
    add(pane);

    // The initial preferred size is taken from the render component; reviewRender later takes it
    // from the border panel.
    Dimension d = renderComponent.getPreferredSize();
    setPreferredSize(new Dimension(d.width, d.height));
    
    borderPanel.setOpaque(false);
  }
  
  @Override
  public void paintComponent(Graphics g)
  {
    int width = this.getBounds().width;
    int height = this.getBounds().height;
    // The border panel is painted across this component's full width and height, and the final
    // true lets it be laid out before it is painted.
    pane.paintComponent(g, borderPanel, this, 0, 0, width, height, true);
  }
  
  @Override
  public void refresh()
  {
    // Sizes are updated before revalidate() so the parent's layout sees the new preferred and
    // minimum sizes.
    reviewRender();
    revalidate();
  }
  
  @Override
  public void reviewRender()
  {
    setPreferredSize(borderPanel.getPreferredSize());
    setMinimumSize(borderPanel.getMinimumSize());
  }
  
  @Override
  public void reviewRepresentation()
  {
    
  }
  
  @Override
  public Border getEditorModeBorder()
  {
    // Returns null instead of a titled border like the one containers use.
    return null;
  }

  @Override
  public void stop()
  {
    getComponentContext().getComponent().removePropertyChangeListener(listener);    
  }
  
}
