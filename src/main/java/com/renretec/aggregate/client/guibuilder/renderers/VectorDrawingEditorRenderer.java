/*
 * Shows a vector drawing widget in the GUI builder as a Batik JSVGCanvas. createRender stops any
 * previous canvas, builds a new one through the shared helper and wraps its SVG document in an
 * SVGController. Property changes are then routed to a rebuild, a geometry update, an interaction
 * toggle or the controller. When Batik finishes rendering or an update, a repaint of the main
 * template and the work pane is queued on the Swing thread. Any canvas still processing is stopped
 * before it is replaced or the renderer stops.
 */
package com.renretec.aggregate.client.guibuilder.renderers;

import com.renretec.aggregate.client.guibuilder.Change;
import com.renretec.aggregate.client.guibuilder.GUIBuilder;
import com.renretec.aggregate.client.guibuilder.editableComponent.DesignerModeEditableComponent;
import com.renretec.aggregate.common.widget.component.WVectorDrawing;
import com.renretec.aggregate.common.widget.context.WAbstractContext;
import com.renretec.aggregate.common.widget.context.WVectorDrawingContext;
import com.renretec.aggregate.common.widget.runtime.renderers.VectorDrawingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.VectorDrawingRendererHelper;
import com.renretec.aggregate.common.widget.svg.SVGController;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.apache.batik.bridge.UpdateManagerAdapter;
import org.apache.batik.bridge.UpdateManagerEvent;
import org.apache.batik.dom.svg.SVGOMDocument;
import org.apache.batik.swing.JSVGCanvas;
import org.apache.batik.swing.gvt.GVTTreeRendererAdapter;
import org.apache.batik.swing.gvt.GVTTreeRendererEvent;

public class VectorDrawingEditorRenderer extends AbstractEditorRenderer<WVectorDrawing, WVectorDrawingContext, DesignerModeEditableComponent,
        JSVGCanvas> implements VectorDrawingRenderer {

  /**
   * Remains null until createRender first runs; stopProcessing relies on that null check.
   */
  private JSVGCanvas canvas;
  /**
   * Bound to the SVG document of the current canvas and replaced whenever createRender builds a
   * new one.
   */
  private SVGController svgController;

  public VectorDrawingEditorRenderer(GUIBuilder guiBuilder, WVectorDrawingContext context) {
    super(guiBuilder, context);
  }

  @Override
  public void componentPropertyChanged(String prop) {
    if ("drawing".equals(prop)) {
      // A new drawing drops the current render, which also stops the old canvas through the
      // overridden setRender, and then resets the width.
      setRender(null);
      ((EditorRendererSupport) getRendererSupport()).resetWidth();
    } else if (VectorDrawingRendererHelper.GEOMETRY_PROPERTIES.contains(prop)) {
      VectorDrawingRendererHelper.handleGeometryParameters(this);
    } else if ("enableInteractions".equals(prop)) {
      // The widget stores "enable", while the canvas takes "disable", so the flag is inverted.
      canvas.setDisableInteractions(!getComponent().isEnableInteractions());
    } else {
      // Any other property is passed to the SVG controller together with the current canvas.
      svgController.handleSVGParameter(getComponent(), prop, canvas);
    }
    // Reached for every property, after the branch-specific handling.
    super.componentPropertyChanged(prop);
  }

  @Override
  public JSVGCanvas createRender() {
    // Stops the previous canvas before the field is overwritten, so the old canvas is no longer
    // processing.
    stopProcessing();
    // Both Batik listeners get their own repaint runnable, fired when rendering or a document
    // update completes.
    canvas = VectorDrawingRendererHelper.render(this, renderingListener(runnableRepaint()), updateComplete(runnableRepaint()));
    svgController = new SVGController((SVGOMDocument) canvas.getSVGDocument());
    canvas.addComponentListener(VectorDrawingRendererHelper.resizedListener(this));
    return canvas;
  }

  @Override
  public void setRender(JSVGCanvas component) {
    stopProcessing();
    super.setRender(component);
  }

  @Override
  public void stop() {
    stopProcessing();
    super.stop();
  }

  public SVGController getSvgController() {
    return svgController;
  }

  /**
   * invokeLater queues the runnable on the Swing event thread, whichever thread Batik reports
   * completion on.
   */
  public static GVTTreeRendererAdapter renderingListener(final Runnable doRun) {
    return new GVTTreeRendererAdapter() {
      @Override
      public void gvtRenderingCompleted(GVTTreeRendererEvent e) {
        SwingUtilities.invokeLater(doRun);
      }
    };
  }

  public static UpdateManagerAdapter updateComplete(final Runnable doRun) {
    return new UpdateManagerAdapter() {
      @Override
      public void updateCompleted(UpdateManagerEvent e) {
        SwingUtilities.invokeLater(doRun);
      }
    };
  }

  private Runnable runnableRepaint() {
    return new Runnable() {
      @Override
      public void run() {
        JComponent main = getEngine().getViewer().getMainTemplateComponent();
        // Without a main template component nothing is repainted, not even the work pane.
        if (main != null) {
          main.repaint();
          getGuiBuilder().getWorkPane().repaint();
        }
      }
    };
  }

  /**
   * Runs the runnable as a single change in the template changes manager. Returning DO_NOT_SAVE
   * marks the change as one that is not to be saved.
   */
  public void doIgnoreSavingChanges(final Runnable runnable) {
    GUIBuilder builder = ((EditorRendererSupport) getRendererSupport()).getGuiBuilder();
    builder.getTemplateChangesManager().doSingleChange(new Change() {
      @Override
      public String invoke() {
        runnable.run();

        return Change.DO_NOT_SAVE;
      }
    });
  }


  private void stopProcessing() {
    if (canvas != null) {
      canvas.stopProcessing();
    }
  }

}
