/*
 * Starts drag-and-drop transfers from components in the GUI builder. Each dragged Swing component
 * is mapped back to the renderer behind it and to that renderer's component context, which is
 * wrapped in a TransferableComponentContext with the builder. Components without a renderer, or
 * whose widget is a dependent container, produce no transfer.
 */
package com.renretec.aggregate.client.guibuilder.renderers;

import com.renretec.aggregate.client.guibuilder.GUIBuilder;
import com.renretec.aggregate.common.widget.context.WComponentContext;

import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

public class WidgetComponentContextTransferHandler extends TransferHandler {

  private GUIBuilder guiBuilder;

  public WidgetComponentContextTransferHandler(GUIBuilder guiBuilder){
    this.guiBuilder = guiBuilder;
  }

  /**
   * Returns null in two cases: the viewer knows no renderer for the Swing component, or the
   * component is a dependent container.
   */
  public static WComponentContext exportComponentContext(GUIBuilder guiBuilder, JComponent c) {
    AbstractEditorRenderer rend = guiBuilder.getViewer().getCorrespondingRenderer(c);
    if(rend == null){
      return null;
    }

    WComponentContext tElement = ((WComponentContext) rend.getComponentContext());

    if(tElement.getComponent().isDependentContainer()){
      return null;
    }

    return tElement;
  }

  @Override
  protected Transferable createTransferable(JComponent c) {
    WComponentContext ctx = exportComponentContext(guiBuilder, c);

    if(ctx != null){
      return new TransferableComponentContext(ctx, guiBuilder);
    } else {
      // A null Transferable makes TransferHandler start no transfer for this component.
      return null;
    }
  }

  @Override
  public int getSourceActions(JComponent c) {
    // Both copy and move are offered; the drop side chooses which one to perform.
    return COPY_OR_MOVE;
  }

}
