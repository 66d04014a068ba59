/*
 * Registers the properties that control how a vector drawing is shown as single-record component
 * property definitions, all added after the inherited ones. Most formats are complete in their
 * declarations, but the quadrant rotation and the two alignment formats are created empty. They
 * get their single selection field in the static block, which Java runs after all the field
 * initializers above it. The thirteen formats are static and shared by every vector drawing
 * context, so their descriptions and labels are fixed when the class loads.
 */
package com.renretec.aggregate.common.widget.context;

import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.component.WVectorDrawing;

/**
 * Context of a vector drawing: the SVG drawing and how it is placed (scale, rotation, flips,
 * alignment, margins, aspect ratio) and whether its elements react to the mouse.
 */
public class WVectorDrawingContext extends WAbstractContext<WComponentContext, WVectorDrawing>
{
  public static final TableFormat VFT_DRAWING = new TableFormat(1, 1, "<drawing><A><F=N><D=" + Res.get().getString("wDrawing") + ">");
  /**
   * scale is a float field with A=1.0; rotation below is a float with no A tag and is separate
   * from the stepped quadrantRotation.
   */
  public static final TableFormat VFT_SCALE = new TableFormat(1, 1, "<scale><F><A=1.0><D=" + Res.get().getString("wScale") + ">");
  public static final TableFormat VFT_ROTATION = new TableFormat(1, 1, "<rotation><F><D=" + Res.get().getString("wRotation") + ">");
  public static final TableFormat VFT_QUADRANT_ROTATION = new TableFormat(1, 1);
  public static final TableFormat VFT_FLIP_HORIZONTAL = new TableFormat(1, 1, "<flipHorizontal><B><D=" + Res.get().getString("wFlipHorizontal") + ">");
  public static final TableFormat VFT_FLIP_VERTICAL = new TableFormat(1, 1, "<flipVertical><B><D=" + Res.get().getString("wFlipVertical") + ">");
  public static final TableFormat VFT_HORIZONTAL_ALIGN = new TableFormat(1, 1);
  public static final TableFormat VFT_VERTICAL_ALIGN = new TableFormat(1, 1);
  public static final TableFormat VFT_PRESERVE_ASPECT_RATIO = new TableFormat(1, 1, "<preserveAspectRatio><B><D=" + Res.get().getString("wPreserveAspectRatio") + ">");
  /**
   * Both margins are floats with the V tag limits 0 and 100, matching the Percent in their names.
   */
  public static final TableFormat VFT_X_MARGIN = new TableFormat(1, 1, "<xMarginPercent><F><D=" + Res.get().getString("wXMarginPercent") + "><V=<L=0 100>>");
  public static final TableFormat VFT_Y_MARGIN = new TableFormat(1, 1, "<yMarginPercent><F><D=" + Res.get().getString("wYMarginPercent") + "><V=<L=0 100>>");
  public static final TableFormat VFT_ENABLE_INTERACTIONS = new TableFormat(1, 1, "<enableInteractions><B><D=" + Res.get().getString("wEnableInteractions") + ">");
  public static final TableFormat VFT_MAXIMIZE = new TableFormat(1, 1, "<maximize><B><D=" + Res.get().getString("wMaximize") + ">");
  
  static
  {
    // Quadrant rotation stores an index from 0 to 3 and shows the angle in degrees as the label,
    // so a value of 2 is listed as 180.
    FieldFormat ff = FieldFormat.create("<quadrantRotation><I><D=" + Res.get().getString("wQuadrantRotation") + ">");
    ff.addSelectionValue(0, "0");
    ff.addSelectionValue(1, "90");
    ff.addSelectionValue(2, "180");
    ff.addSelectionValue(3, "270");
    VFT_QUADRANT_ROTATION.addField(ff);
    
    // ff is reassigned to a freshly created FieldFormat before each addField, so the three formats
    // never share a field object.
    ff = FieldFormat.create("<horizontalAlign><S><D=" + Res.get().getString("wHorizontalAlignment") + ">");
    // The stored strings are the x halves of SVG preserveAspectRatio alignment keywords such as
    // xMidYMid, shown with localized left, center and right labels.
    ff.addSelectionValue("xMin", Res.get().getString("wAlignLeft"));
    ff.addSelectionValue("xMid", Res.get().getString("wAlignCenter"));
    ff.addSelectionValue("xMax", Res.get().getString("wAlignRight"));
    VFT_HORIZONTAL_ALIGN.addField(ff);
    
    ff = FieldFormat.create("<verticalAlign><S><D=" + Res.get().getString("wVerticalAlignment") + ">");
    // The vertical values keep the capital Y they have inside those keywords, so joining xMid and
    // YMid gives xMidYMid; top and bottom labels take the place of left and right.
    ff.addSelectionValue("YMin", Res.get().getString("wAlignTop"));
    ff.addSelectionValue("YMid", Res.get().getString("wAlignCenter"));
    ff.addSelectionValue("YMax", Res.get().getString("wAlignBottom"));
    VFT_VERTICAL_ALIGN.addField(ff);
  }
  
  public WVectorDrawingContext(WVectorDrawing component, WidgetTemplate widget)
  {
    super(component, widget);
  }
  
  @Override
  protected void createVariableDefinitions()
  {
    // Inherited definitions come first, and each of the thirteen calls below pairs a property name
    // with its static format.
    super.createVariableDefinitions();
    addComponentPropertyDefinition("drawing", Res.get().getString("wDrawing"), VFT_DRAWING);
    addComponentPropertyDefinition("scale", Res.get().getString("wScale"), VFT_SCALE);
    addComponentPropertyDefinition("rotation", Res.get().getString("wRotation"), VFT_ROTATION);
    addComponentPropertyDefinition("quadrantRotation", Res.get().getString("wQuadrantRotation"), VFT_QUADRANT_ROTATION);
    addComponentPropertyDefinition("flipHorizontal", Res.get().getString("wFlipHorizontal"), VFT_FLIP_HORIZONTAL);
    addComponentPropertyDefinition("flipVertical", Res.get().getString("wFlipVertical"), VFT_FLIP_VERTICAL);
    addComponentPropertyDefinition("horizontalAlign", Res.get().getString("wHorizontalAlignment"), VFT_HORIZONTAL_ALIGN);
    addComponentPropertyDefinition("verticalAlign", Res.get().getString("wVerticalAlignment"), VFT_VERTICAL_ALIGN);
    addComponentPropertyDefinition("preserveAspectRatio", Res.get().getString("wPreserveAspectRatio"), VFT_PRESERVE_ASPECT_RATIO);
    addComponentPropertyDefinition("xMarginPercent", Res.get().getString("wXMarginPercent"), VFT_X_MARGIN);
    addComponentPropertyDefinition("yMarginPercent", Res.get().getString("wYMarginPercent"), VFT_Y_MARGIN);
    addComponentPropertyDefinition("enableInteractions", Res.get().getString("wEnableInteractions"), VFT_ENABLE_INTERACTIONS);
    addComponentPropertyDefinition("maximize", Res.get().getString("wMaximize"), VFT_MAXIMIZE);
  }
}
