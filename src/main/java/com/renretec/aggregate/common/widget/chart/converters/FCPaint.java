/*
 * Converts a chart paint to a one-row data record, and back, so that it can be edited as a table.
 * convertToRecord splits a GradientPaint into a type, two colours and two points, and stores any
 * other value as a plain colour. convertToBean rebuilds the paint from the same fields. The shared
 * FORMAT is built once in the static block and describes those fields; it enables color2 only
 * while the type is the gradient.
 */
package com.renretec.aggregate.common.widget.chart.converters;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Paint;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.converter.FormatConverter;
import com.renretec.aggregate.common.widget.Res;

/**
 * Paint of a chart part: a plain colour, or a gradient from one colour to another between two
 * points.
 */
public class FCPaint implements FormatConverter
{
  public static final int TYPE_COLOR = 0;
  public static final int TYPE_GRADIENT = 1;
  
  /**
   * One instance shared by every converter and by the renderer property definitions that use it,
   * so a change to its fields changes every paint editor.
   */
  public static final TableFormat FORMAT = new TableFormat(1, 1);
  
  static
  {
    FieldFormat ff = FieldFormat.create("<type><I><D=" + Res.get().getString("chPaintType") + ">");
    ff.addSelectionValue(TYPE_COLOR, Res.get().getString("chPaintColor"));
    ff.addSelectionValue(TYPE_GRADIENT, Res.get().getString("chPaintGradient"));
    FORMAT.addField(ff);
    FORMAT.addField("<color1><C><F=N><D=" + Res.get().getString("chColor1") + ">");
    FORMAT.addField("<color2><C><F=N><D=" + Res.get().getString("chColor2") + ">");
    FORMAT.addField("<x1><F><D=X1>");
    FORMAT.addField("<y1><F><D=Y1>");
    FORMAT.addField("<x2><F><D=X2>");
    FORMAT.addField("<y2><F><D=Y2>");
    // The second colour can be edited only while type is TYPE_GRADIENT; for a plain colour,
    // convertToBean never reads it.
    FORMAT.addBinding("color2#enabled", "{type} == " + TYPE_GRADIENT);
  }
  
  @Override
  public Class<?> getValueClass()
  {
    return Paint.class;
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
    if (value instanceof GradientPaint)
    {
      GradientPaint gp = (GradientPaint) value;
      rec.setValue("type", TYPE_GRADIENT);
      rec.setValue("color1", gp.getColor1());
      rec.setValue("color2", gp.getColor2());
      // Points are stored as float, so a double coordinate loses precision on its way through the
      // record.
      rec.setValue("x1", (float) gp.getPoint1().getX());
      rec.setValue("y1", (float) gp.getPoint1().getY());
      rec.setValue("x2", (float) gp.getPoint2().getX());
      rec.setValue("y2", (float) gp.getPoint2().getY());
    }
    else
    {
      rec.setValue("type", TYPE_COLOR);
      // Any paint that is neither a GradientPaint nor a Color, and null too, gives a plain-colour
      // record with no colour, which convertToBean turns back into null.
      rec.setValue("color1", value instanceof Color ? (Color) value : null);
    }
    return rec;
  }
  
  @Override
  public Object convertToBean(DataRecord record) throws DataTableException
  {
    Color color1 = (Color) record.getValue("color1");
    if (record.getInt("type") == TYPE_GRADIENT)
    {
      Color color2 = (Color) record.getValue("color2");
      // A missing second colour falls back to the first, so a gradient from red to null draws as
      // red to red, a flat colour.
      return new GradientPaint(record.getFloat("x1"), record.getFloat("y1"), color1, record.getFloat("x2"), record.getFloat("y2"), color2 != null ? color2 : color1);
    }
    return color1;
  }
}
