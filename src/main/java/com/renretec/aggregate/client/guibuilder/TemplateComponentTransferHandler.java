/*
 * Lets palette buttons be dragged as copies of the template component stored on each of them. A
 * button without that client property offers nothing, so no drag starts from it.
 */
package com.renretec.aggregate.client.guibuilder;

import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

import com.renretec.aggregate.common.widget.TemplateComponent;

/**
 * Lets a palette button be dragged (copied) onto the work form as the template component it shows.
 */
public class TemplateComponentTransferHandler extends TransferHandler
{
  @Override
  public int getSourceActions(JComponent c)
  {
    // Copy only, so the palette keeps its button after the drop.
    return COPY;
  }

  /**
   * The palette button keeps the template component it shows as its client property.
   */
  @Override
  protected Transferable createTransferable(JComponent c)
  {
    Object component = c.getClientProperty(TemplateComponent.class);
    // A missing or mismatched property gives null, and Swing then starts no transfer.
    return component instanceof TemplateComponent ? new TransferableTemplateComponent((TemplateComponent) component) : null;
  }
}
