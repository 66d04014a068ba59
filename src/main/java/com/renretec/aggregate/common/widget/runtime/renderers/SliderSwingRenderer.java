/*
 * Shows a WSlider as a JSlider. Component properties reach the slider through the static
 * sliderPropertyChanged, which also rebuilds painted labels. User moves reach the component
 * through a change listener that writes the value once the knob is released, and only while the
 * slider is interactive.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import com.renretec.aggregate.common.widget.context.WComponentContext;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import com.renretec.aggregate.common.widget.component.WSlider;
import com.renretec.aggregate.common.widget.context.WSliderContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;

/**
 * A slider; the value the user sets (once the knob is released) is written back.
 */
public class SliderSwingRenderer extends DefaultSwingComponentRenderer<WSlider, WSliderContext, JSlider, SwingRendererSupport>
{
  public SliderSwingRenderer(WSliderContext componentContext, AbstractSwingWidgetEngine engine)
  {
    super(componentContext, engine);
  }
  
  /**
   * Applies a changed property of the slider component to a slider; painted labels are made anew
   * for a new range or spacing.
   */
  public static void sliderPropertyChanged(WSliderContext context, String property, JSlider slider)
  {
    SwingRendererSupport.applyProperty(context.getComponent(), slider, property);
    // Labels are rebuilt only while they are painted, and only when a property that moves them or
    // switches them on has changed.
    if (slider.getPaintLabels() && ("minimum".equals(property) || "maximum".equals(property) || "majorTickSpacing".equals(property) || "paintLabels".equals(property)))
    {
      // Standard labels are placed one per major tick step across the current range: minimum 0,
      // maximum 100 and spacing 25 give labels 0, 25, 50, 75 and 100. With no positive spacing the
      // label table is cleared.
      slider.setLabelTable(slider.getMajorTickSpacing() > 0 ? slider.createStandardLabels(slider.getMajorTickSpacing()) : null);
    }
    slider.repaint();
  }
  
  @Override
  public void componentPropertyChanged(String property)
  {
    sliderPropertyChanged(getComponentContext(), property, getRender());
  }
  
  @Override
  public JSlider createRender()
  {
    final JSlider slider = new JSlider();
    slider.addChangeListener(new ChangeListener()
    {
      @Override
      public void stateChanged(ChangeEvent e)
      {
        // Nothing is written while the user drags or when the slider is not interactive; only the
        // final released value goes back.
        if (slider.getValueIsAdjusting() || (getRendererSupport() != null && !getRendererSupport().isInteractive()))
        {
          return;
        }
        // Writing only a differing value keeps a value pushed in from the component from being
        // written straight back.
        if (slider.getValue() != getComponent().getValue())
        {
          getComponent().setValue(slider.getValue());
        }
      }
    });
    return slider;
  }
  
  /**
   * Applies a property of a slider component to its render.
   */
  public static void sliderPropertyChanged(WComponentContext context, String property, JSlider render)
  {
    // Does nothing when either the render or the context is missing.
    if (render != null && context != null)
    {
      SwingRendererSupport.applyProperty(context.getComponent(), render, property);
    }
  }
}
