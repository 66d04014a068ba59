/*
 * Holds the date, format pattern and editable flag of a date and time chooser, and fires a
 * property event on each change.
 */
package com.renretec.aggregate.common.widget.component;

import java.util.Date;

import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.context.WDateTimePickerContext;

/**
 * Date and time chooser: a date shown in a format.
 */
public class WDateTimePicker extends WAbstractComponent
{
  /**
   * Defaults to the moment the component is constructed.
   */
  private Date date = new Date();
  private String format = "yyyy-MM-dd HH:mm:ss";
  private boolean editable = true;
  
  public WDateTimePicker(String name)
  {
    super(name, "dateTimePicker", WDateTimePickerContext.class, Res.get().getString("wDateTimePicker"), "gb_component_dateTimePicker", "ls_widgets_dateTimePicker");
    setWidth(180);
  }
  
  public Date getDate()
  {
    return date;
  }
  
  public void setDate(Date date)
  {
    Object old = this.date;
    // No check is made: null is stored and passed to listeners as the new value.
    this.date = date;
    firePropertyChange("date", old, date);
  }
  
  public String getFormat()
  {
    return format;
  }
  
  public void setFormat(String format)
  {
    Object old = this.format;
    this.format = format;
    firePropertyChange("format", old, format);
  }
  
  public boolean isEditable()
  {
    return editable;
  }
  
  public void setEditable(boolean editable)
  {
    // Boxed into Object, as in the other setters, so the event gets old and new values as objects.
    Object old = this.editable;
    this.editable = editable;
    firePropertyChange("editable", old, editable);
  }
  }
