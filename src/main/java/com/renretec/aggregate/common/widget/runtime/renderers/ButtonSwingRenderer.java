/*
 * Turns a click of a Swing button into widget events. The action listener calls the static
 * buttonClicked, which fires the button's click event. It then walks the button's operations in
 * order against the root context of the viewer's context manager.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.JButton;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.widget.component.WButton;
import com.renretec.aggregate.common.widget.context.WButtonContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;
import com.renretec.aggregate.common.widget.runtime.AbstractWidgetViewer;

/**
 * A push button. A click fires the button context's "click" event, then runs the button's
 * operations: "submit" and "reset" fire those events of the widget's root context, "close" fires
 * its "close" event and stops the widget.
 */
public class ButtonSwingRenderer extends DefaultSwingComponentRenderer<WButton, WButtonContext, JButton, SwingRendererSupport>
{
  public ButtonSwingRenderer(WButtonContext componentContext, AbstractSwingWidgetEngine engine)
  {
    super(componentContext, engine);
  }
  
  @Override
  public JButton createRender()
  {
    JButton button = new JButton();
    // Whether the button is interactive is decided once, when the render is created. A support set
    // later does not add or remove the listener.
    if (getRendererSupport() == null || getRendererSupport().isInteractive())
    {
      button.addActionListener(new ActionListener()
      {
        @Override
        public void actionPerformed(ActionEvent e)
        {
          buttonClicked(getEngine(), getComponentContext(), getComponent());
        }
      });
    }
    return button;
  }
  
  /**
   * Fires the click event and runs the operations of a button.
   */
  public static void buttonClicked(AbstractSwingWidgetEngine engine, Context buttonContext, WButton button)
  {
    try
    {
      // The click event is fired even when there is no root and the operations are skipped.
      buttonContext.fireEvent(WButtonContext.E_CLICK);
      
      // Without a viewer, root is null and the loop stops before any operation runs.
      Context root = engine.getViewer() != null ? engine.getViewer().getComponentContextManager().getRoot() : null;
      
      // Example: operations ["submit", "close"] fire submit, then close, then stop the engine.
      // Names that match no event are passed over.
      for (String op : button.getOperations())
      {
        if (root == null)
        {
          break;
        }
        if (AbstractWidgetViewer.E_SUBMIT.equals(op))
        {
          root.fireEvent(AbstractWidgetViewer.E_SUBMIT);
        }
        else if (AbstractWidgetViewer.E_RESET.equals(op))
        {
          root.fireEvent(AbstractWidgetViewer.E_RESET);
        }
        else if (AbstractWidgetViewer.E_CLOSE.equals(op))
        {
          root.fireEvent(AbstractWidgetViewer.E_CLOSE);
          engine.stop();
          // Nothing after "close" runs, because the engine has already been stopped.
          return;
        }
      }
    }
    catch (Exception ex)
    {
      // An exception ends the loop, so later operations do not run.
      Log.WIDGETS.warn("Error processing click of " + button.getName(), ex);
    }
  }
  
  /**
   * Whether the button of a render is enabled and showing.
   */
  public static boolean isActive(AbstractButton b)
  {
    return b.isEnabled() && b.isShowing();
  }
}
