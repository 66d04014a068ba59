package com.renretec.aggregate.client.guibuilder;

import java.awt.datatransfer.Transferable;
import java.util.Collection;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

import com.renretec.aggregate.common.widget.TemplateComponent;
import com.renretec.aggregate.common.widget.TemplateComponentFactory;

/**
 * Lets a palette button be dragged (copied) onto the work form as the template component it shows.
 */
public class TemplateComponentTransferHandler extends TransferHandler
{
  @Override
  public int getSourceActions(JComponent c)
  {
    return COPY;
  }

  @Override
  protected Transferable createTransferable(JComponent c)
  {
    for (Collection<TemplateComponent> group : TemplateComponentFactory.getTemplateComponentsByGroup().values())
    {
      for (TemplateComponent component : group)
      {
        if (component.getPalleteRepresentation() == c)
        {
          return new TransferableTemplateComponent(component);
        }
      }
    }
    return null;
  }
}
