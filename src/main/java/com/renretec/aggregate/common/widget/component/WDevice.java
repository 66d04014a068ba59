/*
 * Describes a device picture component: a device path, image data, a colour (green by default) and
 * a table of labels with text, x and y fields placed over the image. Every setter fires a property
 * event. clone copies the labels table, so edits to one copy's labels leave the other's alone.
 */
package com.renretec.aggregate.common.widget.component;

import java.awt.Color;

import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.context.WDeviceContext;

/**
 * Picture of a device (its front panel image) with status matrix and labels placed on it; device is the path of the device context.
 */
public class WDevice extends WAbstractComponent
{
  /**
   * Labels shown over the image: a text (expression) at a position.
   */
  public static final TableFormat LABELS_FORMAT = new TableFormat();
  
  /**
   * Runs once when the class loads, before any instance builds its labels table from this format,
   * so every table has the three fields.
   */
  static
  {
    LABELS_FORMAT.addField("<text><S><D=" + Res.get().getString("wText") + ">");
    LABELS_FORMAT.addField("<x><I><D=X>");
    LABELS_FORMAT.addField("<y><I><D=Y>");
  }
  
  private String device;
  private Data image;
  private Color color = Color.GREEN;
  /**
   * Each instance gets its own empty table in the shared format.
   */
  private DataTable labels = new DataTable(LABELS_FORMAT);
  
  public WDevice(String name)
  {
    super(name, "device", WDeviceContext.class, Res.get().getString("wDevice"), "gb_component_device", "ls_widgets_device");
    setWidth(300);
    setHeight(150);
  }
  
  public String getDevice()
  {
    return device;
  }
  
  public void setDevice(String device)
  {
    Object old = this.device;
    this.device = device;
    firePropertyChange("device", old, device);
  }
  
  public Data getImage()
  {
    return image;
  }
  
  public void setImage(Data image)
  {
    Object old = this.image;
    this.image = image;
    firePropertyChange("image", old, image);
  }
  
  public Color getColor()
  {
    return color;
  }
  
  public void setColor(Color color)
  {
    Object old = this.color;
    this.color = color;
    firePropertyChange("color", old, color);
  }
  
  public DataTable getLabels()
  {
    // Returns the stored table itself; edits made through it fire no event.
    return labels;
  }
  
  public void setLabels(DataTable labels)
  {
    Object old = this.labels;
    this.labels = labels;
    firePropertyChange("labels", old, labels);
  }
  
  @Override
  public WDevice clone()
  {
    WDevice clone = (WDevice) super.clone();
    // A null labels table stays null in the clone.
    clone.labels = labels != null ? labels.clone() : null;
    return clone;
  }
  }
