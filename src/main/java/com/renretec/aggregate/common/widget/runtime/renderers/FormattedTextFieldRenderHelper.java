/*
 * Turns a component's "pattern" and "formatterType" properties, read reflectively, into a Swing
 * formatter factory for a JFormattedTextField. Renderers call applyFormatter when the field is
 * created and again when either property changes. handleProperty offers the same routing to
 * callers that hold a context.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

import javax.swing.JFormattedTextField;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.MaskFormatter;
import javax.swing.text.NumberFormatter;
import javax.swing.text.DateFormatter;

import org.apache.commons.beanutils.PropertyUtils;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.context.WComponentContext;

/**
 * Formatter of a formatted text field from the component's "formatterType" (0 mask, 1 number,
 * 2 date) and "pattern" properties, when it has them.
 */
public class FormattedTextFieldRenderHelper
{
  public static final int TYPE_MASK = 0;
  public static final int TYPE_NUMBER = 1;
  public static final int TYPE_DATE = 2;
  
  /**
   * Applies the formatter properties (pattern, formatter type) to the field; false for any other
   * property.
   */
  public boolean handleProperty(WComponentContext context, JFormattedTextField field, String property)
  {
    if ("pattern".equals(property) || "formatterType".equals(property))
    {
      applyFormatter(context.getComponent(), field);
      return true;
    }
    return false;
  }
  
  public static void applyFormatter(WComponent component, JFormattedTextField field)
  {
    try
    {
      // A component without a readable, non-empty pattern keeps whatever formatter the field
      // already has.
      if (!PropertyUtils.isReadable(component, "pattern"))
      {
        return;
      }
      String pattern = (String) PropertyUtils.getProperty(component, "pattern");
      if (pattern == null || pattern.length() == 0)
      {
        return;
      }
      // A missing formatterType means mask, and unknown numbers also fall to the mask case below.
      int type = PropertyUtils.isReadable(component, "formatterType") ? ((Number) PropertyUtils.getProperty(component, "formatterType")).intValue() : TYPE_MASK;
      switch (type)
      {
        case TYPE_NUMBER:
          field.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(new DecimalFormat(pattern))));
          break;
        case TYPE_DATE:
          field.setFormatterFactory(new DefaultFormatterFactory(new DateFormatter(new SimpleDateFormat(pattern))));
          break;
        default:
          MaskFormatter mf = new MaskFormatter(pattern);
          // The value then keeps the mask's literal characters: for example, pattern ##-## with
          // input 12-34 gives "12-34" rather than "1234".
          mf.setValueContainsLiteralCharacters(true);
          field.setFormatterFactory(new DefaultFormatterFactory(mf));
          break;
      }
    }
    catch (Exception ex)
    {
      // A bad pattern, including a mask that fails to parse, throws before any factory is set. It
      // is logged only at debug level, and the old formatter stays in place.
      Log.WIDGETS.debug("Cannot apply formatter of " + component.getName() + ": " + ex);
    }
  }
}
