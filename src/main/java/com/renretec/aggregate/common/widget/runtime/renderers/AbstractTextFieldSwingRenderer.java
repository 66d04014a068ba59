/*
 * Binds a text render to the component in both directions. textFieldPropertyChanged is static so
 * other renderers can use it, and copies the component's text property into the field.
 * listenToText copies user edits back through textChanged and writeBack. Both directions compare
 * values before setting them, so an update made in one direction does not echo back as a new
 * change in the other. Properties other than the text go to the common handling.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import javax.swing.JComponent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import org.apache.commons.beanutils.PropertyUtils;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;

/**
 * Base of the text renderers: what the user types is written back to the component's "text"
 * property.
 */
public abstract class AbstractTextFieldSwingRenderer<C extends WComponent, CC extends WComponentContext, R extends JComponent> extends
    DefaultSwingComponentRenderer<C, CC, R, SwingRendererSupport>
{
  public AbstractTextFieldSwingRenderer(CC componentContext, AbstractSwingWidgetEngine engine)
  {
    super(componentContext, engine);
  }
  
  /**
   * The component property the field's text stands for.
   */
  public String getTextSimilarPropertyName()
  {
    return "text";
  }
  
  /**
   * Applies a changed property of a text component to its field; the text property (textProp)
   * goes to the field's text.
   */
  public static void textFieldPropertyChanged(WComponentContext context, String property, JComponent render, String textProp)
  {
    WComponent component = context.getComponent();
    // property must not be null. The listener in AbstractSwingRenderer drops unnamed events before
    // they get here.
    if (property.equals(textProp) && render instanceof JTextComponent)
    {
      try
      {
        Object value = PropertyUtils.getProperty(component, textProp);
        // A null value shows as an empty field.
        String text = value != null ? value.toString() : "";
        // Skipping equal text avoids document events that would call textChanged and write the
        // same text back.
        if (!text.equals(((JTextComponent) render).getText()))
        {
          ((JTextComponent) render).setText(text);
        }
      }
      catch (Exception ex)
      {
        // A read failure leaves the field unchanged and is only logged at debug level.
        Log.WIDGETS.debug("Cannot read '" + textProp + "' of " + component.getName() + ": " + ex);
      }
      return;
    }
    // Non-text properties, and text on a render that is not a JTextComponent, get the common
    // handling.
    SwingRendererSupport.applyProperty(component, render, property);
  }
  
  /**
   * Writes the text of the field back to the component whenever the user changes it.
   */
  protected void listenToText(final JTextComponent field)
  {
    field.getDocument().addDocumentListener(new DocumentListener()
    {
      @Override
      public void insertUpdate(DocumentEvent e)
      {
        textChanged(field.getText());
      }
      
      @Override
      public void removeUpdate(DocumentEvent e)
      {
        textChanged(field.getText());
      }
      
      // changedUpdate reports attribute changes, not text changes, so nothing is written back.
      @Override
      public void changedUpdate(DocumentEvent e)
      {
      }
    });
  }
  
  protected void textChanged(String text)
  {
    // A non-interactive support keeps edits out of the component.
    if (getRendererSupport() != null && !getRendererSupport().isInteractive())
    {
      return;
    }
    // A field that is not editable never writes back, even when its text changes from a setText.
    if (getRender() instanceof JTextComponent && !((JTextComponent) getRender()).isEditable())
    {
      return;
    }
    writeBack(getComponent(), "text", text);
  }
  
  /**
   * Sets a property of the component when its value differs; failures are only logged.
   */
  public static void writeBack(WComponent component, String property, Object value)
  {
    try
    {
      // A read-only or missing property is skipped silently.
      if (!PropertyUtils.isWriteable(component, property))
      {
        return;
      }
      Object current = PropertyUtils.getProperty(component, property);
      // Example: current "abc" and value "abc" return here without firing a property change. A
      // change would come back through textFieldPropertyChanged.
      if (current == null ? value == null : current.equals(value))
      {
        return;
      }
      PropertyUtils.setProperty(component, property, value);
    }
    catch (Exception ex)
    {
      Log.WIDGETS.debug("Cannot write '" + property + "' of " + component.getName() + ": " + ex);
    }
  }
}
