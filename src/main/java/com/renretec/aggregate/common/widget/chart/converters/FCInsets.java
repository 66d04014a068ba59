/*
 * Converts between java.awt.Insets and a one-record table of four integer fields, so insets can be
 * edited and stored as table values. getValueClass and getFormat tell the conversion code which
 * type and format this converter handles. The two convert methods are inverses over the fields
 * top, left, bottom and right.
 */
package com.renretec.aggregate.common.widget.chart.converters;

import java.awt.Insets;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.converter.FormatConverter;
import com.renretec.aggregate.common.widget.Res;

/**
 * Insets (padding, margins) as a record of top, left, bottom and right.
 */
public class FCInsets implements FormatConverter
{
  public static final TableFormat FORMAT = new TableFormat(1, 1);
  
  /**
   * The fields are added once, when the class loads; their order here sets the field order of
   * every record.
   */
  static
  {
    FORMAT.addField("<top><I><D=" + Res.get().getString("wInsetsTop") + ">");
    FORMAT.addField("<left><I><D=" + Res.get().getString("wInsetsLeft") + ">");
    FORMAT.addField("<bottom><I><D=" + Res.get().getString("wInsetsBottom") + ">");
    FORMAT.addField("<right><I><D=" + Res.get().getString("wInsetsRight") + ">");
  }
  
  @Override
  public Class<?> getValueClass()
  {
    return Insets.class;
  }
  
  @Override
  public TableFormat getFormat()
  {
    return FORMAT;
  }
  
  @Override
  public DataRecord convertToRecord(Object value) throws DataTableException
  {
    // Any value other than Insets throws ClassCastException; a null value fails at the first field
    // read.
    Insets insets = (Insets) value;
    DataRecord rec = new DataRecord(FORMAT);
    rec.setValue("top", insets.top);
    rec.setValue("left", insets.left);
    rec.setValue("bottom", insets.bottom);
    rec.setValue("right", insets.right);
    return rec;
  }
  
  @Override
  public Object convertToBean(DataRecord record) throws DataTableException
  {
    // The argument order matches the Insets constructor (top, left, bottom, right), e.g. a record
    // 1, 2, 3, 4 gives new Insets(1, 2, 3, 4).
    return new Insets(record.getInt("top"), record.getInt("left"), record.getInt("bottom"), record.getInt("right"));
  }
}
