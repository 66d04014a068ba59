/*
 * Shows numeric component properties as a JSpinner over a SpinnerNumberModel. The private number
 * helper reads values by reflection, and createModel clamps them into range. Any change to value,
 * bounds or step replaces the whole model, while a listener writes the spinner's value back to the
 * component's value property.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.beanutils.PropertyUtils;

import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;

/**
 * A number spinner over the component's "value", "minimum", "maximum" and "stepSize"; the value the
 * user sets is written back.
 */
public class SpinnerSwingRenderer extends DefaultSwingComponentRenderer<WComponent, WComponentContext, JSpinner, SwingRendererSupport>
{
  public SpinnerSwingRenderer(WComponentContext componentContext, AbstractSwingWidgetEngine engine)
  {
    super(componentContext, engine);
  }
  
  @Override
  public JSpinner createRender()
  {
    final JSpinner spinner = new JSpinner(createModel());
    spinner.addChangeListener(new ChangeListener()
    {
      @Override
      public void stateChanged(ChangeEvent e)
      {
        // Writes back unless a renderer support exists and reports the spinner as not interactive.
        if (getRendererSupport() == null || getRendererSupport().isInteractive())
        {
          AbstractTextFieldSwingRenderer.writeBack(getComponent(), "value", spinner.getValue());
        }
      }
    });
    return spinner;
  }
  
  private SpinnerNumberModel createModel()
  {
    Number value = number("value", 0);
    Number min = number("minimum", null);
    Number max = number("maximum", null);
    Number step = number("stepSize", 1);
    // The value is clamped into the bounds because SpinnerNumberModel rejects a value outside
    // them: value 150 with maximum 100 becomes 100. A missing bound leaves that side open.
    if (min != null && ((Comparable) min).compareTo(value) > 0)
    {
      value = min;
    }
    if (max != null && ((Comparable) max).compareTo(value) < 0)
    {
      value = max;
    }
    return new SpinnerNumberModel(value, (Comparable) min, (Comparable) max, step);
  }
  
  private Number number(String property, Number def)
  {
    try
    {
      // Unreadable properties, non-numeric values and reflection failures all yield the default,
      // so a component without a minimum or maximum gets an unbounded spinner.
      if (PropertyUtils.isReadable(getComponent(), property))
      {
        Object v = PropertyUtils.getProperty(getComponent(), property);
        if (v instanceof Number)
        {
          return (Number) v;
        }
      }
    }
    catch (Exception ex)
    {
      // Not a property of this component
    }
    return def;
  }
  
  @Override
  public void componentPropertyChanged(String property)
  {
    if ("minimum".equals(property) || "maximum".equals(property) || "stepSize".equals(property) || "value".equals(property))
    {
      Number value = number("value", 0);
      // equals compares the boxed type too, so an Integer 5 against a Double 5.0 still rebuilds
      // the model. An equal value is skipped so that a value just written back does not rebuild
      // it.
      if ("value".equals(property) && value.equals(getRender().getValue()))
      {
        return;
      }
      getRender().setModel(createModel());
      return;
    }
    super.componentPropertyChanged(property);
  }
}
