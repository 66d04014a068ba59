/*
 * Packages a widget component context together with its GUIBuilder for Swing drag and drop. The
 * pair is exposed under a single JVM-local object-reference flavor, so a drop inside the same JVM
 * receives the very same holder object rather than a serialized copy. The flavor is built once per
 * class and shared by every instance.
 */
package com.renretec.aggregate.client.guibuilder.renderers;

import com.renretec.aggregate.client.guibuilder.GUIBuilder;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.widget.context.WComponentContext;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

/**
 * Transferable for drag'n'drop of widget components. It exports information related to WComponentContext
 * together with the GUIBuilder it belongs to.
 */
public class TransferableComponentContext implements Transferable {

  /**
   * Built once when the class loads; the single entry is whatever getFormComponentFlavor returns,
   * which may be null.
   */
  private static final DataFlavor[] dataFlavors = new DataFlavor[] {
      getFormComponentFlavor()
  };

  /**
   * Created in the constructor and returned as the same object by every successful getTransferData
   * call.
   */
  private ComponentAndGUIBuilder componentAndGUIBuilder;


  public TransferableComponentContext(WComponentContext ctx, GUIBuilder guiBuilder){
    componentAndGUIBuilder =  new ComponentAndGUIBuilder(ctx, guiBuilder);
  }

  /**
   * JVM-local object reference flavor for ComponentAndGUIBuilder
   * @return the flavor, or null if it cannot be created
   */
  public static DataFlavor getFormComponentFlavor() {
    try {
      // The MIME type names the inner holder class in its class parameter. With the
      // jvm-local-objectref type, AWT passes the object by reference within one JVM.
      DataFlavor dataFlavor = new DataFlavor("application/x-java-jvm-local-objectref;class=\""
                                         + ComponentAndGUIBuilder.class.getName() + '"');
      return dataFlavor;
    } catch (ClassNotFoundException ex) {
      // Thrown when the class named in the MIME string cannot be loaded; the method then returns
      // null instead.
      Log.WIDGETS.warn("Some necessary class not found", ex);
      return null;
    }
  }

  @Override
  public DataFlavor[] getTransferDataFlavors() {
    return dataFlavors;
  }

  @Override
  public boolean isDataFlavorSupported(DataFlavor flavor) {
    // Uses equals against each entry; with only one entry this is one comparison.
    for (int i = 0; i < dataFlavors.length; i++) {
      if (flavor.equals(dataFlavors[i])) {
        return true;
      }
    }
    return false;
  }

  @Override
  public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
    // Any other flavor yields null rather than an UnsupportedFlavorException.
    if (flavor.equals(dataFlavors[0])) {
      return componentAndGUIBuilder;
    }
    return null;
  }


  /**
   * Object that keeps reference to WComponentContext and main GUIBuilder
   */
  public class ComponentAndGUIBuilder  {
    /**
     * Because this is a non-static inner class, each holder also keeps an implicit reference to
     * the enclosing Transferable.
     */
    private WComponentContext compContext;
    private GUIBuilder guiBuilder;

    public ComponentAndGUIBuilder(WComponentContext compContext, GUIBuilder guiBuilder) {
      this.compContext = compContext;
      this.guiBuilder = guiBuilder;
    }

    public WComponentContext getCompContext() {
      return compContext;
    }

    public void setCompContext(WComponentContext compContext) {
      this.compContext = compContext;
    }

    public GUIBuilder getGuiBuilder() {
      return guiBuilder;
    }

    public void setGuiBuilder(GUIBuilder guiBuilder) {
      this.guiBuilder = guiBuilder;
    }
  }

}
