/*
 * Builds a Batik SVG canvas from a vector drawing component's bytes and applies the component's
 * geometry to the loaded document. The canvas is made from an in-memory stream, and geometry is
 * applied only once Batik reports that loading has completed, and again on request or on resize.
 * Failures are logged and turn into a null canvas or a left-as-is document rather than an
 * exception.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import org.apache.batik.bridge.UpdateManagerListener;
import java.awt.event.ComponentListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentAdapter;
import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.batik.dom.svg.SVGOMDocument;
import org.apache.batik.swing.JSVGCanvas;
import org.apache.batik.swing.gvt.GVTTreeRendererListener;
import org.apache.batik.swing.svg.GVTTreeBuilderListener;
import org.apache.batik.swing.svg.SVGDocumentLoaderAdapter;
import org.apache.batik.swing.svg.SVGDocumentLoaderEvent;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.widget.component.WVectorDrawing;
import com.renretec.aggregate.common.widget.runtime.util.JVectorDrawingCanvas;
import com.renretec.aggregate.common.widget.svg.SVGController;

/**
 * Makes the canvas of a vector drawing (an SVG image in Batik's canvas) and applies the geometry
 * properties (scale, rotation, flips, alignment...) to its document once it is loaded.
 */
public class VectorDrawingRendererHelper
{
  /**
   * Properties after whose change VectorDrawingSwingRenderer applies the geometry again.
   */
  public static final Set<String> GEOMETRY_PROPERTIES = new HashSet<String>(Arrays.asList("scale", "rotation", "quadrantRotation", "flipHorizontal", "flipVertical",
      "xMarginPercent", "yMarginPercent", "horizontalAlign", "verticalAlign", "preserveAspectRatio", "maximize", "swapWidthHeight", "width", "height"));
  
  /**
   * A canvas showing the drawing, or null when the component has none (or it cannot be read).
   */
  public static JVectorDrawingCanvas render(final VectorDrawingRenderer renderer, GVTTreeRendererListener rendererListener, GVTTreeBuilderListener builderListener)
  {
    final WVectorDrawing component = renderer.getComponent();
    Data drawing = component.getDrawing();
    // A missing drawing, missing bytes or zero-length bytes all give null, so the caller shows no
    // canvas.
    if (drawing == null || drawing.getData() == null || drawing.getData().length == 0)
    {
      return null;
    }
    try
    {
      // The document URI is made from the component name, for example "gauge" gives
      // "file:/gauge.svg"; the content itself comes from the byte stream.
      final JVectorDrawingCanvas canvas = new JVectorDrawingCanvas("file:/" + component.getName() + ".svg", new ByteArrayInputStream(drawing.getData()), rendererListener, builderListener, null,
          null);
      // Not opaque and fully transparent, so the panel behind shows through where the drawing is
      // empty.
      canvas.setOpaque(false);
      canvas.setBackground(new java.awt.Color(0, 0, 0, 0));
      // The SVG document does not exist before loading completes, so geometry can only be applied
      // from this callback.
      canvas.addSVGDocumentLoaderListener(new SVGDocumentLoaderAdapter()
      {
        @Override
        public void documentLoadingCompleted(SVGDocumentLoaderEvent e)
        {
          handleGeometryParameters(renderer, canvas);
        }
      });
      return canvas;
    }
    catch (Exception ex)
    {
      Log.WIDGETS.warn("Cannot show vector drawing " + component.getName(), ex);
      return null;
    }
  }
  
  public static void handleGeometryParameters(VectorDrawingRenderer renderer, JSVGCanvas canvas)
  {
    // Nothing is done before a document is loaded or when it is not an SVGOMDocument.
    if (canvas == null || !(canvas.getSVGDocument() instanceof SVGOMDocument))
    {
      return;
    }
    try
    {
      // A new SVGController is made over the current document on every call and asked to handle
      // the "scale" parameter of the component.
      new SVGController((SVGOMDocument) canvas.getSVGDocument()).handleSVGParameter(renderer.getComponent(), "scale", canvas);
    }
    catch (Exception ex)
    {
      // Logged only at debug level; the document stays as it was.
      Log.WIDGETS.debug("Cannot apply geometry of " + renderer.getComponent().getName() + ": " + ex);
    }
  }
  
  /**
   * A canvas showing the drawing, telling the listener when its updates complete.
   */
  public static JVectorDrawingCanvas render(VectorDrawingRenderer renderer, GVTTreeRendererListener rendererListener, UpdateManagerListener updateListener)
  {
    // The cast picks the GVTTreeBuilderListener overload; a bare null would match both
    // three-argument overloads and not compile.
    JVectorDrawingCanvas canvas = render(renderer, rendererListener, (GVTTreeBuilderListener) null);
    // The listener is added only when a canvas was made.
    if (canvas != null && updateListener != null)
    {
      canvas.addUpdateManagerListener(updateListener);
    }
    return canvas;
  }
  
  /**
   * Applies the geometry properties to the renderer's current canvas.
   */
  public static void handleGeometryParameters(VectorDrawingRenderer renderer)
  {
    // Only a renderer whose render is itself the SVG canvas is handled; for any other renderer
    // this call does nothing.
    if (renderer instanceof AbstractSwingRenderer && ((AbstractSwingRenderer) renderer).getRender() instanceof JSVGCanvas)
    {
      handleGeometryParameters(renderer, (JSVGCanvas) ((AbstractSwingRenderer) renderer).getRender());
    }
  }
  
  /**
   * Applies the geometry again whenever the canvas is resized.
   */
  public static ComponentListener resizedListener(final VectorDrawingRenderer renderer)
  {
    // Each resize applies the geometry again through the renderer's current render, so it follows
    // canvas replacements.
    return new ComponentAdapter()
    {
      @Override
      public void componentResized(ComponentEvent e)
      {
        handleGeometryParameters(renderer);
      }
    };
  }
}
