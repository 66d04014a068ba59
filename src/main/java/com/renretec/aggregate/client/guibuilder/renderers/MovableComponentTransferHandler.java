/*
 * Swing transfer handler for dragging and dropping components in the GUI builder. Dragging exports
 * the component context of the dragged Swing component, wrapped together with the builder. On
 * hover and on drop, it looks up the editor renderer under the pointer and offers the data to that
 * renderer's custom handler, chosen by the first data flavor. When there is no such handler, or it
 * declines, the subclass hooks canTransfer and transferData decide. canImport and importData are
 * final, so those two hooks are the only way subclasses change the behaviour.
 */
package com.renretec.aggregate.client.guibuilder.renderers;

import com.renretec.aggregate.client.guibuilder.ComponentTransferHelper;
import com.renretec.aggregate.client.guibuilder.CustomTransferHandler;
import com.renretec.aggregate.client.guibuilder.DNDVariantsSuggestor;
import com.renretec.aggregate.client.guibuilder.GUIBuilder;
import com.renretec.aggregate.client.guibuilder.GUIEngineUtilities;
import com.renretec.aggregate.common.widget.context.WComponentContext;

import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

public abstract class MovableComponentTransferHandler extends TransferHandler {
  private GUIBuilder guiBuilder;

  public static enum TransferredObject {
    EXISTING_COMPONENT,
    NEW_COMPONENT,
    COPY
  }

  public MovableComponentTransferHandler(GUIBuilder guiBuilder) {
    this.guiBuilder = guiBuilder;
  }

  @Override
  protected Transferable createTransferable(JComponent c) {
    // When no context can be exported, null is returned, and Swing then starts no transfer.
    WComponentContext ctx = WidgetComponentContextTransferHandler.exportComponentContext(guiBuilder, c);
    if (ctx != null) {
      return new TransferableComponentContext(ctx, guiBuilder);
    } else {
      return null;
    }
  }

  @Override
  public final boolean canImport(TransferSupport support) {
    Transferable transferable = support.getTransferable();
    // An empty flavor list is rejected here, before any code indexes the first flavor.
    if (transferable.getTransferDataFlavors().length <= 0)
      return false;
    AbstractEditorRenderer rend = (getGuiBuilder().getViewer().getCorrespondingRenderer(support.getComponent()));
    // A custom handler is looked up only when a renderer corresponds to the drop component;
    // otherwise cHandler stays null.
    CustomTransferHandler cHandler = (rend != null && transferable.getTransferDataFlavors().length != 0) ? rend.getCustomTransferHandler(transferable.getTransferDataFlavors()[0]) : null;
    // The drop action is adjusted on every hover, before deciding whether the drop is accepted.
    GUIEngineUtilities.changeDropAction(support, getGuiBuilder());
    if (cHandler != null) {
      boolean accepted = cHandler.canImport(transferable);
      if (accepted) {
        String title = cHandler.getImportSuggest(transferable);
        if (title != null) {
          // The handler's hint text, if any, is shown at the current drop point over the target
          // component.
          guiBuilder.getWorkPane().shouldShowComment(title, support.getDropLocation().getDropPoint(), support.getComponent());
        }
        GUIBuilder sourceGui = ComponentTransferHelper.getSourceGuiBuilder(support, guiBuilder);
        // The suggestion uses the target's editable component and context, the current drag cursor
        // and the builder the drag came from.
        DNDVariantsSuggestor.SuggestParameters params = new DNDVariantsSuggestor.SuggestParameters(rend.getEditableComponent(), rend.getComponentContext(), GUIBuilder.getDNDCursor(support), sourceGui);
        guiBuilder.getWorkPane().showSuggest(3, params);
        return accepted;
      } else {
        // A custom handler that declines does not veto the drop; the subclass still gets to
        // decide.
        return canTransfer(rend, support);
      }
    } else {
      return canTransfer(rend, support);
    }
  }

  /**
   * Hook used by canImport when no custom handler accepts the data; it returns whether the drop is
   * allowed on the given renderer.
   */
  public abstract boolean canTransfer(AbstractEditorRenderer renderer, TransferSupport support);

  @Override
  public final boolean importData(TransferSupport info) {
    Transferable transferable = info.getTransferable();

    AbstractEditorRenderer renderer = getGuiBuilder().getViewer().getCorrespondingRenderer(info.getComponent());

    // The drop ends the drag: components hidden when it began show again now, not only when the
    // drag source hears of its end, which can come later.
    if (getGuiBuilder().getWorkPane().getLayoutHelper() != null) {
      getGuiBuilder().getWorkPane().getLayoutHelper().dragDropEnd(null);
    }

    // The custom handler is chosen by the first flavor, as in canImport; if it accepts, it
    // consumes the data and transferData is not called.
    CustomTransferHandler cHandler = renderer.getCustomTransferHandler(transferable.getTransferDataFlavors()[0]);

    if (cHandler != null && cHandler.canImport(info.getTransferable())) {
      cHandler.doImport(transferable);
      return true;
    }

    return transferData(renderer, info);
  }

  /**
   * Hook used by importData to perform the drop when no custom handler takes it; its result
   * becomes the result of importData.
   */
  public abstract boolean transferData(AbstractEditorRenderer renderer, TransferSupport info);

  public GUIBuilder getGuiBuilder() {
    return guiBuilder;
  }
}
