/*
 * Takes points with the same input as the polygon tool but produces a polyline component. The
 * preview is an open line through all the points, including the one following the cursor.
 */
package com.renretec.aggregate.client.guibuilder.mouseTools;

import com.renretec.aggregate.client.guibuilder.GUIBuilder;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.drawing.WPolyline;

import java.awt.Graphics2D;
import java.awt.Polygon;

public class PolylineMouseTool extends PolygonMouseTool
{
  public PolylineMouseTool(GUIBuilder guiBuilder)
  {
    super(guiBuilder);
  }
  
  @Override
  public void paintOverlayPanel(Graphics2D g)
  {
    // Nothing is drawn while the bounds have no area, as with the single point left by clear.
    if (!shape.getBounds().isEmpty())
      g.drawPolyline(shape.xpoints, shape.ypoints, shape.npoints);
  }
  
  @Override
  public WComponent createComponent(String name)
  {
    Polygon polygon = preparePolygon();
    
    WPolyline polyline = new WPolyline(name);
    polyline.buildFromPolygon(polygon);
    
    return polyline;
  }
}
