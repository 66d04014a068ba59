/*
 * Helpers that change SVG documents shown by a Batik canvas. updateSVG queues a change on the
 * canvas's update runnable queue when there is one, and resetRootElement sets the root's width
 * attribute again.
 */
package com.renretec.aggregate.common.widget.svg;

import org.apache.batik.bridge.UpdateManager;
import org.apache.batik.swing.JSVGCanvas;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.renretec.aggregate.common.Log;

/**
 * Helpers for changing SVG documents shown by canvases.
 */
public class SVGUtils
{
  /**
   * Runs a change of the canvas's document in the canvas's update thread, so the canvas redraws
   * what changed; before the canvas has an update manager (document not rendered yet) the change
   * runs at once.
   */
  public static void updateSVG(JSVGCanvas canvas, Runnable change)
  {
    UpdateManager manager = canvas.getUpdateManager();
    if (manager != null && manager.getUpdateRunnableQueue() != null)
    {
      try
      {
        manager.getUpdateRunnableQueue().invokeLater(change);
        return;
      }
      catch (IllegalStateException ex)
      {
        Log.WIDGETS.debug("SVG update queue is not running, changing the document directly", ex);
      }
    }
    // Reached when there is no manager, no queue, or a rejected task.
    change.run();
  }
  
  /**
   * Makes the renderer take the root element again (after changes it does not track, such as
   * filter definitions) by writing its width back.
   */
  public static void resetRootElement(Document document)
  {
    if (document == null)
    {
      return;
    }
    Element root = document.getDocumentElement();
    if (root == null)
    {
      return;
    }
    String width = root.getAttribute("width");
    if (width != null && width.length() > 0)
    {
      // Writes back the same value, so the document content is unchanged.
      root.setAttribute("width", width);
    }
    else
    {
      // Without a width, a temporary value is set and removed at once, leaving the attribute
      // absent as before.
      root.setAttribute("width", "100%");
      root.removeAttribute("width");
    }
  }
}
