/*
 * Keeps a designer slider's JSlider in step with its model. A listener on the model component runs
 * an AggreGateSwingWorker on each property change; the worker validates the editable component and
 * updates the slider UI. componentPropertyChanged first applies the shared slider update from
 * SliderSwingRenderer. For the listed properties, it then copies the value to the JSlider, resets
 * width or height as needed, and refreshes the render, production and work pane. The listener is
 * added in the constructor and removed only in stop, so stop must run to detach it from the model.
 */
package com.renretec.aggregate.client.guibuilder.renderers;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.util.AggreGateSwingWorker;
import com.renretec.aggregate.common.widget.component.WSlider;
import com.renretec.aggregate.common.widget.context.WSliderContext;
import com.renretec.aggregate.common.widget.runtime.renderers.AbstractSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.SliderSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.SwingRendererSupport;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JSlider;

public class SliderEditorRendererSupport extends DefaultEditorComponentRendererSupport<WSlider, WSliderContext, JSlider> {
  
  /**
   * Properties handled by this class instead of the parent; of these, only "fill" also reaches the
   * parent's handling.
   */
  private static final List<String> PECULIAR_SLIDER_PROPERTIES = new LinkedList<String>();
  static {
    PECULIAR_SLIDER_PROPERTIES.add("paintLabels");
    PECULIAR_SLIDER_PROPERTIES.add("paintTicks");
    PECULIAR_SLIDER_PROPERTIES.add("paintTrack");
    PECULIAR_SLIDER_PROPERTIES.add("width");
    PECULIAR_SLIDER_PROPERTIES.add("height");
    PECULIAR_SLIDER_PROPERTIES.add("minorTickSpacing");
    PECULIAR_SLIDER_PROPERTIES.add("majorTickSpacing");
    PECULIAR_SLIDER_PROPERTIES.add("maximum");
    PECULIAR_SLIDER_PROPERTIES.add("orientation");
    PECULIAR_SLIDER_PROPERTIES.add("fill");
  }
  
  /**
   * One listener instance is kept in a field so that stop can remove exactly the instance the
   * constructor added.
   */
  private PropertyChangeListener listener = new PropertyChangeListener() {
    
    public void propertyChange(PropertyChangeEvent evt) {
      new AggreGateSwingWorker<ContextException>(){
        
        @Override
        public void run() {
          // The editable component may not exist yet, so validation is skipped until it does,
          // while the slider UI is still updated.
          if (getEditableComponent() != null) {
            getEditableComponent().validate();
          }
          ((JSlider)getRenderer().getRender()).updateUI();
        }
        
      }.execute();
    }
  };

  public SliderEditorRendererSupport(AbstractSwingRenderer<WSlider, WSliderContext, JSlider, SwingRendererSupport> renderer) {
    super(renderer);
    getRenderer().getComponent().addPropertyChangeListener(listener);
  }
  
  @Override
  public void componentPropertyChanged(String prop) {    
    // The shared update runs for every property, listed or not, before the designer-specific
    // handling below.
    SliderSwingRenderer.sliderPropertyChanged(getRenderer().getComponentContext(), prop, (JSlider)getRenderer().getRender());
    
    if (PECULIAR_SLIDER_PROPERTIES.contains(prop)) {
      WSlider sl = (WSlider)getRenderer().getComponentContext().getComponent();
      if (prop.equals("paintLabels")) {
        ((JSlider)getRenderer().getRender()).setPaintLabels(sl.isPaintLabels());
      } else if (prop.equals("paintTicks")) {
        ((JSlider)getRenderer().getRender()).setPaintTicks(sl.isPaintTicks());
      } else if (prop.equals("paintTrack")) {
        ((JSlider)getRenderer().getRender()).setPaintTrack(sl.isPaintTrack());
      } else if (prop.equals("minorTickSpacing")) {
        ((JSlider)getRenderer().getRender()).setMinorTickSpacing(sl.getMinorTickSpacing());
        // Changing tick spacing can change the space the slider needs, so its width is recomputed.
        resetWidth();
      } else if (prop.equals("majorTickSpacing")) {
        ((JSlider)getRenderer().getRender()).setMajorTickSpacing(sl.getMajorTickSpacing());
        resetWidth();   
      } else if (prop.equals("maximum")) {
        ((JSlider)getRenderer().getRender()).setMaximum(sl.getMaximum());
        resetWidth();   
      } else if (prop.equals("orientation")) {
        ((JSlider)getRenderer().getRender()).setOrientation(sl.getOrientation());
        // Orientation changes which axis is long, so both dimensions are reset and a size
        // revalidation of the component is deferred.
        resetWidth();
        resetHeight();
        getGuiBuilder().getTemplateChangesManager().deferComponentSizeRevalidation(sl);
      } else if (prop.equals("fill")) {
        // For "fill", the parent's handling runs here, and the size revalidation is deferred like
        // for orientation.
        super.componentPropertyChanged(prop);
        getGuiBuilder().getTemplateChangesManager().deferComponentSizeRevalidation(sl);
      } else if(prop.equals("width")) {
        resetWidth();
      } else {
        // Of the listed properties, only "height" reaches this branch.
        resetHeight();
      }
      // Every listed property ends with this refresh sequence, then returns so the parent does not
      // handle it a second time.
      getEditableComponent().reviewRender();
      getProduction().revalidate();
      getEditableComponent().refresh();
      getGuiBuilder().getWorkPane().repaint();
      return;
    }
    // Properties not in the list are handled only by the parent.
    super.componentPropertyChanged(prop);
  }
  
  @Override
  public void stop() {
    getRenderer().getComponent().removePropertyChangeListener(listener);    
    super.stop();
  }
}
