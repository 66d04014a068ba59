/*
 * Writes a vector drawing component's settings into its SVG DOM. handleSVGParameter chooses by
 * property name between updating the aspect ratio on the root element and updating the transform,
 * and hands the update to SVGUtils.updateSVG. The transform sits on one group element, made on
 * first use by moving the root's non-defs children into it and found again later by its id. The
 * transform's centre comes from the root's viewBox or, failing that, from its width and height.
 * Every change rewrites the whole attribute from the component's current values, so changes never
 * accumulate.
 */
package com.renretec.aggregate.common.widget.svg;

import org.apache.batik.dom.svg.SVGOMDocument;
import org.apache.batik.swing.JSVGCanvas;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.renretec.aggregate.common.widget.component.WVectorDrawing;

/**
 * Applies a vector drawing component's placement settings to its SVG document: aspect ratio and
 * alignment on the root element, and scale, rotation and flips as a transform of a group holding
 * the drawing's content.
 */
public class SVGController
{
  public static final String SVG_NS = "http://www.w3.org/2000/svg";
  
  /**
   * Marks the wrapping group, so later transforms reuse it instead of nesting another one.
   */
  static final String TRANSFORM_GROUP_ID = "widgetTransform";
  
  private final SVGOMDocument document;
  
  public SVGController(SVGOMDocument document)
  {
    this.document = document;
  }
  
  /**
   * Applies the component's setting named by the property (other properties are ignored).
   */
  public void handleSVGParameter(final WVectorDrawing component, String property, JSVGCanvas canvas)
  {
    // Without a document there is nothing to change.
    if (document == null)
    {
      return;
    }
    // A switch on a String throws NullPointerException for a null property.
    switch (property)
    {
      case "preserveAspectRatio":
      case "horizontalAlign":
      case "verticalAlign":
        SVGUtils.updateSVG(canvas, () -> applyAspectRatio(component));
        break;
      case "scale":
      case "rotation":
      case "quadrantRotation":
      case "flipHorizontal":
      case "flipVertical":
        SVGUtils.updateSVG(canvas, () -> applyTransform(component));
        break;
      default:
        break;
    }
  }
  
  void applyAspectRatio(WVectorDrawing component)
  {
    Element root = document.getDocumentElement();
    // The two alignment values are concatenated directly, so "xMid" and "YMid" give "xMidYMid
    // meet". With the option off the value is "none", which stretches the drawing to fill the
    // canvas.
    String value = component.isPreserveAspectRatio() ? component.getHorizontalAlign() + component.getVerticalAlign() + " meet" : "none";
    root.setAttributeNS(null, "preserveAspectRatio", value);
  }
  
  void applyTransform(WVectorDrawing component)
  {
    Element root = document.getDocumentElement();
    Element group = transformGroup(root);
    
    double[] box = viewBox(root);
    // Centre of the box; for "0 0 200 100" it is (100, 50).
    double cx = box[0] + box[2] / 2;
    double cy = box[1] + box[3] / 2;
    // Free rotation plus whole quarter turns; rotation 10 with quadrant 1 gives 100 degrees.
    double angle = component.getRotation() + 90 * component.getQuadrantRotation();
    // A flip is a negative scale on that axis, combined with the overall scale.
    double sx = component.getScale() * (component.isFlipHorizontal() ? -1 : 1);
    double sy = component.getScale() * (component.isFlipVertical() ? -1 : 1);
    // Read right to left, the transform moves the centre to the origin, scales, rotates and moves
    // back, so rotation and flips pivot on the drawing's centre. The previous value is
    // overwritten, never composed.
    group.setAttributeNS(null, "transform", "translate(" + cx + "," + cy + ") rotate(" + angle + ") scale(" + sx + "," + sy + ") translate(" + (-cx) + "," + (-cy) + ")");
  }
  
  /**
   * The group wrapping the drawing's content, made on first use.
   */
  private Element transformGroup(Element root)
  {
    // Finds the group created by an earlier call, so repeated calls share one wrapper.
    Element group = document.getElementById(TRANSFORM_GROUP_ID);
    if (group != null)
    {
      return group;
    }
    group = document.createElementNS(SVG_NS, "g");
    group.setAttributeNS(null, "id", TRANSFORM_GROUP_ID);
    // The next sibling is saved first, because appendChild moves the node out of the root and its
    // getNextSibling would then point inside the group.
    Node child = root.getFirstChild();
    while (child != null)
    {
      Node next = child.getNextSibling();
      // defs elements stay directly under the root; every other node, including text and comments,
      // moves into the group in its original order.
      if (!(child instanceof Element && "defs".equals(((Element) child).getLocalName())))
      {
        group.appendChild(child);
      }
      child = next;
    }
    // The group becomes the root's last child, after any remaining defs.
    root.appendChild(group);
    return group;
  }
  
  private static double[] viewBox(Element root)
  {
    String vb = root.getAttribute("viewBox");
    if (vb != null && vb.trim().length() > 0)
    {
      // viewBox numbers may be separated by spaces, commas or both. Anything other than four
      // parts, or a part that is not a number, falls back to width and height.
      String[] parts = vb.trim().split("[\\s,]+");
      if (parts.length == 4)
      {
        try
        {
          return new double[] { Double.parseDouble(parts[0]), Double.parseDouble(parts[1]), Double.parseDouble(parts[2]), Double.parseDouble(parts[3]) };
        }
        catch (NumberFormatException ex)
        {
          // fall through to the size
        }
      }
    }
    // The fallback box starts at 0,0; width "300px" and height "50%" give a box 300 by 50.
    return new double[] { 0, 0, length(root.getAttribute("width")), length(root.getAttribute("height")) };
  }
  
  private static double length(String value)
  {
    try
    {
      // A trailing unit such as "px", "em" or "%" is stripped before parsing. An empty, null or
      // unparseable value counts as 0.
      return Double.parseDouble(value.replaceAll("[a-zA-Z%]+$", ""));
    }
    catch (RuntimeException ex)
    {
      return 0;
    }
  }
}
