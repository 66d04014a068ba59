/*
 * Wraps a template component so Swing drag and drop can carry it from the palette. One shared
 * flavor, built once when the class loads, is the only flavor it offers, accepts and answers with
 * the component.
 */
package com.renretec.aggregate.client.guibuilder;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

import com.renretec.aggregate.common.widget.TemplateComponent;

/**
 * A palette entry dragged onto the work form, to create a new component of its kind.
 */
public class TransferableTemplateComponent implements Transferable
{
  private static final DataFlavor TEMPLATE_COMPONENT_FLAVOR;

  static
  {
    try
    {
      // The JVM-local MIME type passes the object by reference within this JVM, without
      // serialising it. The class is resolved with this class's loader, and a failure stops class
      // initialisation.
      TEMPLATE_COMPONENT_FLAVOR = new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType + ";class=\"" + TemplateComponent.class.getName() + "\"", "Palette component",
          TransferableTemplateComponent.class.getClassLoader());
    }
    catch (ClassNotFoundException ex)
    {
      throw new IllegalStateException(ex);
    }
  }

  private final TemplateComponent component;

  public TransferableTemplateComponent(TemplateComponent component)
  {
    this.component = component;
  }

  public static DataFlavor getTemplateComponentFlavor()
  {
    return TEMPLATE_COMPONENT_FLAVOR;
  }

  @Override
  public DataFlavor[] getTransferDataFlavors()
  {
    // A new array on each call, so a caller that changes it can't alter the shared flavor.
    return new DataFlavor[] { TEMPLATE_COMPONENT_FLAVOR };
  }

  @Override
  public boolean isDataFlavorSupported(DataFlavor flavor)
  {
    return TEMPLATE_COMPONENT_FLAVOR.equals(flavor);
  }

  /**
   * The template component; null for any other flavor (the drop handlers try several).
   */
  @Override
  public Object getTransferData(DataFlavor flavor)
  {
    return isDataFlavorSupported(flavor) ? component : null;
  }
}
