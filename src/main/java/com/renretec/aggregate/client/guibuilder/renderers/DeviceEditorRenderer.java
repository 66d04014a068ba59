/*
 * Designer-mode renderer for a device widget: it builds its render through DeviceRendererHelper
 * with labels that show their own expressions, and drops the render when layout-affecting
 * properties change. The panel field holds the last built render so that its SVG processing can be
 * stopped before a replacement is built, when the render is replaced, and on stop. A repaint
 * callback passed to the helper forces one "width" change on its first run, then refreshes the
 * editable component and revalidates the viewer's main template component.
 */
package com.renretec.aggregate.client.guibuilder.renderers;

import com.renretec.aggregate.client.guibuilder.GUIBuilder;
import com.renretec.aggregate.client.guibuilder.editableComponent.DesignerModeEditableComponent;
import com.renretec.aggregate.common.widget.WidgetConstants;
import com.renretec.aggregate.common.widget.component.WDevice;
import com.renretec.aggregate.common.widget.context.WDeviceContext;
import com.renretec.aggregate.common.widget.runtime.renderers.DeviceRendererHelper;
import com.renretec.aggregate.common.widget.runtime.util.JVectorDrawingCanvas;

import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class DeviceEditorRenderer extends AbstractEditorRenderer<WDevice, WDeviceContext, DesignerModeEditableComponent, JComponent> {
  
  /**
   * Set after the first repaint callback, so the forced "width" change happens only once per
   * renderer instance.
   */
  private boolean updated;
  /**
   * Last render returned by createRender, kept only so its SVG processing can be stopped later.
   */
  private JComponent panel;
  
  public DeviceEditorRenderer(GUIBuilder guiBuilder, WDeviceContext element) {
    super(guiBuilder, element);    
  }
  
  @Override
  public void setRender(JComponent component) {
    if (panel != null) {
      DeviceRendererHelper.stopSVGProcessing(panel);
    }
    super.setRender(component);
  }
  
  @Override
  public JComponent createRender() {
    Map<String, JLabel> labels = DeviceRendererHelper.createLabels(getComponent().getLabels());
    
    // Each label shows its own expression key as text instead of an evaluated value, so in the
    // editor a label keyed by an expression displays that expression.
    for (String exp : labels.keySet()) {
      labels.get(exp).setText(exp);
    }
    
    if (panel != null) {
      DeviceRendererHelper.stopSVGProcessing(panel);
    }
    
    // Any failure in the helper is rethrown as IllegalStateException carrying the component name
    // and the original message.
    try {
      panel = DeviceRendererHelper.createRender(getComponent(), this, getEngine().getViewer(), labels, runnableRepaint());
    } catch (Exception ex) {
      throw new IllegalStateException("Error while creating object component for cmponent '" + getComponentName() + "': " + ex.getMessage(), ex);
    }
    
    return panel;
  }
  
  @Override
  public void componentPropertyChanged(String prop) {
    // "status" only recolours the existing vector canvas, if one is found; image, size, labels and
    // constraint properties clear the render with setRender(null) and reset the width held by the
    // renderer support.
    if ("status".equals(prop)) {
      JVectorDrawingCanvas canvas = DeviceRendererHelper.findVectorDrawingCanvas(getRender());
      
      if (canvas != null) {
        canvas.setMatrixColor(getComponent().getColor());
      }
    } else if (prop.equals("image") || prop.equals("width") || prop.equals("height") || prop.equals("labels")
        || WidgetConstants.CONSTRAINTS_PROPERTIES_LIST.contains(prop)) {
      setRender(null);
      ((EditorRendererSupport) getRendererSupport()).resetWidth();
    }
    
    super.componentPropertyChanged(prop);
  }
  
  @Override
  public void stop() {
    super.stop();
    
    if (panel != null) {
      DeviceRendererHelper.stopSVGProcessing(panel);
    }
  }
  
  private Runnable runnableRepaint() {
    return new Runnable() {
      
      @Override
      public void run() {
        // The first callback fakes a "width" change, which clears the render and resets the width;
        // updated is set afterwards, so later callbacks skip this step.
        if (!updated) {
          componentPropertyChanged("width");
          updated = true;
        }
        final JComponent main = getEngine().getViewer().getMainTemplateComponent();
        getEditableComponent().refresh();
        if (main != null) {
          // main is captured when the callback runs, and its revalidate and repaint are queued on
          // the event thread.
          SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
              main.revalidate();
              main.repaint();
            }
          });          
        }        
      }
    };
  }
}
