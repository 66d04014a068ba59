/*
 * Binds a gauge widget component to a SteelSeries gauge Swing component. Subclasses build the
 * concrete gauge in createRender and call onlyAfterCreateSynchronizeProperty, which copies every
 * gauge variable onto it; later single changes arrive through componentPropertyChanged. Both paths
 * first try localComponentSpecialPropertyChange, which handles value, Section lists and properties
 * that need a companion property, and otherwise fall back to generic property copying. stop shuts
 * down the gauge's animations and timers.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.gauges;

import com.renretec.aggregate.common.util.ReflectUtils;
import com.renretec.aggregate.common.util.Util;
import com.renretec.aggregate.common.widget.gauge.WAbstractGauge;
import com.renretec.aggregate.common.widget.gauge.WAbstractGaugeContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;
import com.renretec.aggregate.common.widget.runtime.renderers.DefaultSwingComponentRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.SwingRendererSupport;

import eu.hansolo.steelseries.gauges.AbstractGauge;
import eu.hansolo.steelseries.tools.Section;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import javax.swing.Timer;

import org.apache.commons.beanutils.MethodUtils;
import org.apache.commons.beanutils.PropertyUtils;

public class AbstractGaugeSwingRenderer
    extends DefaultSwingComponentRenderer<WAbstractGauge, WAbstractGaugeContext, AbstractGauge, SwingRendererSupport>
{

  public AbstractGaugeSwingRenderer(WAbstractGaugeContext component, AbstractSwingWidgetEngine engine)
  {
    super(component, engine);
  }

  @Override
  public AbstractGauge createRender()
  {
    // Returns null; the concrete renderers override this to build their gauge.
    return null;
  }

  @Override
  public void stop()
  {
    
    // After the inherited stop, glow pulsing, LED blinking and the peak timer are switched off and
    // the gauge is disposed.
    super.stop();
    AbstractGauge ren = getRender();
    ren.setGlowPulsating(false);
    ren.setLedBlinking(false);
    ren.setUserLedBlinking(false);
    ren.stopPeakTimer();
    ren.dispose();
    // The gauge's private GLOW_PULSE timer is read by reflection, and this gauge is removed from
    // its action listeners so the timer no longer calls it.
    Timer glowPulse = (Timer) ReflectUtils.getPrivateField(ren, "GLOW_PULSE");
    glowPulse.removeActionListener(ren);
  }

  protected void onlyAfterCreateSynchronizeProperty(final AbstractGauge render)
  {
    final WAbstractGauge component = getComponent();
    
    // Properties already handled by the special path are skipped. Each other property is read from
    // the component and written to the render by bean name, and a failure is only logged at debug
    // level, so the remaining properties are still copied.
    for (String property : getComponentContext().gaugeVariables()) 
    {
      if (!localComponentSpecialPropertyChange(render, property, component))
      {
        try
        {
          Object newValue = getProperty(component, property);
          PropertyUtils.setProperty(render, property, newValue);
        } catch (Exception ex)
        {
          GaugeRendererHelper.LOGGER.debug("Exception: " + ex);
        }
      }
    }
  }
  
  @Override
  public void componentPropertyChanged(String property)
  {
    GaugeRendererHelper.LOGGER.debug("Changing property: '"+property+"'");
    AbstractGauge render = getRender();
    
    // The superclass's generic handling runs only when the special path reported false.
    if (!localComponentSpecialPropertyChange(render, property, getComponent()))
      super.componentPropertyChanged(property);  
    
    // The current size is re-applied after every change, whichever path handled it.
    render.setSize(render.getSize());  
  }
  
  /**
   * Handles a List value for a Section[] setter. The setter name is built from the property, so
   * "sections" becomes setSections, and it is looked up with a Section[] parameter. If found, the
   * list is copied into an array and passed to it; otherwise the method returns false.
   */
  private boolean customConverterForSectionClass(String prop, Object newValue, Object render) throws IllegalAccessException, InvocationTargetException
  {
    if (newValue instanceof List)
    {
      String methodName = "set" + prop.substring(0, 1).toUpperCase() + prop.substring(1, prop.length());
      Method setter = MethodUtils.getAccessibleMethod(render.getClass(), methodName, Section[].class);
      
      if (setter != null && newValue != null)
      {
        setter.invoke(render, new Object[] { ((List)newValue).toArray(new Section[((List)newValue).size()]) });
        return true;
      }
    }

    return false;
  }
  
  private boolean localComponentSpecialPropertyChange(Object render, String prop, Object subComponent)
  {
    GaugeRendererHelper.LOGGER.debug("Changing local property: '"+prop+"'");
    
    // "gridx" is never handled specially and always goes to the generic path.
    if ("gridx".equals(prop))
    {
      return false;
    }
    
    try
    {
      // A read failure raises IllegalStateException from getProperty; the catch below logs it and
      // the method returns false.
      Object newValue = getProperty(subComponent, prop);
      
      if (GaugeRendererHelper.LOGGER.isDebugEnabled())
      {
        Object oldValue = getProperty(render, prop);
        GaugeRendererHelper.LOGGER.debug("Old value: " + oldValue + ", New value:" + newValue);
      }    
      
      // A new value is converted to a number and written to valueAnimated as a double instead of
      // to value.
      if ("value".equals(prop))
      {
        PropertyUtils.setProperty(render, "valueAnimated", Util.convertToNumber(newValue, false, false).doubleValue());
        return true;
      }      
      
      if (customConverterForSectionClass(prop, newValue, render))
      {
        return true;
      }  
      
      // After setting glowVisible, the component's glowPulsating flag is re-applied. Likewise,
      // logScale re-applies the label number format below.
      if (prop.equals("glowVisible"))
      {
        PropertyUtils.setProperty(render, prop, newValue);
        PropertyUtils.setProperty(render, "glowPulsating", getComponent().isGlowPulsating());
        return true;
      }     
      
      if (prop.equals("logScale"))
      {
        PropertyUtils.setProperty(render, prop, newValue);
        PropertyUtils.setProperty(render, "labelNumberFormat", getComponent().getLabelNumberFormat());
        return true;
      }      
    } 
    catch (Exception ex)
    {
      // Errors are logged and the property is reported as not handled, so callers fall back to
      // generic copying.
      GaugeRendererHelper.LOGGER.error(ex);
    }    
    
    return false;    
  }
  
  /**
   * Reads a bean property and turns any reflection failure into an unchecked IllegalStateException
   * with the same message.
   */
  private Object getProperty(Object render, String nameRead)
  {
    try
    {
      return PropertyUtils.getProperty(render, nameRead);
    } catch (Exception ex)
    {
      throw new IllegalStateException(ex.getMessage(), ex);
    }
  }
}
