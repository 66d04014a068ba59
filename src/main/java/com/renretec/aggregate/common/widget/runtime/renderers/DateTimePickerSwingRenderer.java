/*
 * Shows the component's date in a spinner and keeps the two in step both ways: spins are written
 * back to the date property, and date changes on the component set the spinner value. Properties
 * are read reflectively, so this works for any component type that exposes date and, optionally,
 * format.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import java.util.Date;

import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.beanutils.PropertyUtils;

import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;

/**
 * A date and time spinner over the component's "date" (shown in its "format", if any); the date
 * the user sets is written back.
 */
public class DateTimePickerSwingRenderer extends DefaultSwingComponentRenderer<WComponent, WComponentContext, JSpinner, SwingRendererSupport>
{
  public DateTimePickerSwingRenderer(WComponentContext componentContext, AbstractSwingWidgetEngine engine)
  {
    super(componentContext, engine);
  }
  
  @Override
  public JSpinner createRender()
  {
    final JSpinner spinner = new JSpinner(new SpinnerDateModel());
    // Without a String "format" property, the editor falls back to this fixed pattern.
    String format = property("format") instanceof String ? (String) property("format") : "yyyy-MM-dd HH:mm:ss";
    spinner.setEditor(new JSpinner.DateEditor(spinner, format));
    Object date = property("date");
    if (date instanceof Date)
    {
      spinner.setValue(date);
    }
    spinner.addChangeListener(new ChangeListener()
    {
      @Override
      public void stateChanged(ChangeEvent e)
      {
        // The value is written back only in interactive mode. A spinner's setValue with a
        // different value also fires this listener, so the programmatic sets below reach here too.
        if (getRendererSupport() == null || getRendererSupport().isInteractive())
        {
          AbstractTextFieldSwingRenderer.writeBack(getComponent(), "date", spinner.getValue());
        }
      }
    });
    return spinner;
  }
  
  private Object property(String name)
  {
    try
    {
      // A missing, unreadable or failing property yields null, which the callers treat as absent.
      return PropertyUtils.isReadable(getComponent(), name) ? PropertyUtils.getProperty(getComponent(), name) : null;
    }
    catch (Exception ex)
    {
      return null;
    }
  }
  
  @Override
  public void componentPropertyChanged(String property)
  {
    if ("date".equals(property))
    {
      Object date = property("date");
      // The equality check avoids re-setting an equal value, which would fire the change listener
      // again.
      if (date instanceof Date && !date.equals(getRender().getValue()))
      {
        getRender().setValue(date);
      }
      return;
    }
    super.componentPropertyChanged(property);
  }
}
