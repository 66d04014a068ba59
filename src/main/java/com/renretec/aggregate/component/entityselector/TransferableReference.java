/*
 * Carries a drag of selected entities in three flavors: the array of references, the matching
 * array of tree nodes, and plain text built from the references. Both object flavors are
 * JVM-local, so within this application the arrays are handed over as objects rather than
 * serialized.
 */
package com.renretec.aggregate.component.entityselector;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

import com.renretec.aggregate.common.expression.Reference;

/**
 * Entities dragged out of an entity selector: their references and their tree nodes, both as
 * arrays in the same order.
 */
public class TransferableReference implements Transferable
{
  /**
   * Created once when the class loads. Every instance and drop handler compares against these same
   * flavors.
   */
  private static final DataFlavor REFERENCE_FLAVOR = createFlavor(Reference[].class, "Entity references");
  private static final DataFlavor ENTITY_NODE_FLAVOR = createFlavor(EntityNode[].class, "Entity nodes");

  private final Reference[] references;
  private final EntityNode[] nodes;

  public TransferableReference(Reference[] references, EntityNode[] nodes)
  {
    this.references = references;
    this.nodes = nodes;
  }

  private static DataFlavor createFlavor(Class<?> cls, String name)
  {
    try
    {
      // The class parameter names the array type, resolved through this class's own class loader.
      return new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType + ";class=\"" + cls.getName() + "\"", name, TransferableReference.class.getClassLoader());
    }
    catch (ClassNotFoundException ex)
    {
      // Both named classes belong to this code, so a failure is turned into an unchecked error
      // during class initialisation.
      throw new IllegalStateException(ex);
    }
  }

  public static DataFlavor getReferenceFlavor()
  {
    return REFERENCE_FLAVOR;
  }

  public static DataFlavor getEntityNodeFlavor()
  {
    return ENTITY_NODE_FLAVOR;
  }

  @Override
  public DataFlavor[] getTransferDataFlavors()
  {
    // References come first as the preferred flavor. A new array is returned on each call, so
    // callers cannot alter the list.
    return new DataFlavor[] { REFERENCE_FLAVOR, ENTITY_NODE_FLAVOR, DataFlavor.stringFlavor };
  }

  @Override
  public boolean isDataFlavorSupported(DataFlavor flavor)
  {
    for (DataFlavor f : getTransferDataFlavors())
    {
      if (f.equals(flavor))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * The references, the nodes, or the references' images one a line as text; null for any other
   * flavor (drop handlers try several).
   */
  @Override
  public Object getTransferData(DataFlavor flavor)
  {
    if (REFERENCE_FLAVOR.equals(flavor))
    {
      return references;
    }
    if (ENTITY_NODE_FLAVOR.equals(flavor))
    {
      return nodes;
    }
    if (DataFlavor.stringFlavor.equals(flavor))
    {
      StringBuilder sb = new StringBuilder();
      for (Reference ref : references)
      {
        // Images are joined with newlines and no trailing one; for example, references with images
        // a and b give the text a, newline, b.
        sb.append(sb.length() > 0 ? "\n" : "").append(ref.getImage());
      }
      return sb.toString();
    }
    return null;
  }
}
