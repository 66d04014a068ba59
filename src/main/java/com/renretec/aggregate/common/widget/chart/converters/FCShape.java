/*
 * Converts the shape of a chart item to a one-row record of type, width and height, and back.
 * convertToRecord keeps only the kind (ellipse, or otherwise rectangle) and the size of the
 * bounds. convertToBean rebuilds the shape centred on the origin, so a shape's position and any
 * outline other than an ellipse or rectangle are lost.
 */
package com.renretec.aggregate.common.widget.chart.converters;

import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.converter.FormatConverter;
import com.renretec.aggregate.common.widget.Res;

/**
 * Shape of chart items and legend entries: a rectangle or an ellipse of a size, centred on the
 * item.
 */
public class FCShape implements FormatConverter
{
  public static final int TYPE_RECTANGLE = 0;
  public static final int TYPE_ELLIPSE = 1;
  
  public static final TableFormat FORMAT = new TableFormat(1, 1);
  
  static
  {
    FieldFormat ff = FieldFormat.create("<type><I><D=" + Res.get().getString("chShapeType") + ">");
    ff.addSelectionValue(TYPE_RECTANGLE, Res.get().getString("chShapeRectangle"));
    ff.addSelectionValue(TYPE_ELLIPSE, Res.get().getString("chShapeEllipse"));
    FORMAT.addField(ff);
    FORMAT.addField("<width><E><A=6.0><D=" + Res.get().getString("wWidth") + ">");
    FORMAT.addField("<height><E><A=6.0><D=" + Res.get().getString("wHeight") + ">");
  }
  
  @Override
  public Class<?> getValueClass()
  {
    return Shape.class;
  }
  
  @Override
  public TableFormat getFormat()
  {
    return FORMAT;
  }
  
  @Override
  public DataRecord convertToRecord(Object value) throws DataTableException
  {
    DataRecord rec = new DataRecord(FORMAT);
    // Null stands for a 6 by 6 square centred on the origin, so the record still gets a size.
    Rectangle2D bounds = value != null ? ((Shape) value).getBounds2D() : new Rectangle2D.Double(-3, -3, 6, 6);
    // Any shape that is not an Ellipse2D, a polygon for example, is recorded as a rectangle of its
    // bounds.
    rec.setValue("type", value instanceof Ellipse2D ? TYPE_ELLIPSE : TYPE_RECTANGLE);
    rec.setValue("width", bounds.getWidth());
    rec.setValue("height", bounds.getHeight());
    return rec;
  }
  
  @Override
  public Object convertToBean(DataRecord record) throws DataTableException
  {
    // Read through Number, so the value works whatever numeric class the record returns.
    double w = ((Number) record.getValue("width")).doubleValue();
    double h = ((Number) record.getValue("height")).doubleValue();
    if (record.getInt("type") == TYPE_ELLIPSE)
    {
      // Offsetting by half the size centres the shape on the item: width 6 and height 4 give x
      // from -3 to 3 and y from -2 to 2.
      return new Ellipse2D.Double(-w / 2, -h / 2, w, h);
    }
    return new Rectangle2D.Double(-w / 2, -h / 2, w, h);
  }
}
