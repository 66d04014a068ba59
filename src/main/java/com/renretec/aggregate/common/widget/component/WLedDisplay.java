/*
 * Stores the look of an LED-style text display: text, alignments, dot size and spacing, the colour
 * of unlit dots, and padding. The constructor sets an opaque black background, a green foreground
 * and a 200 by 40 size. Each setter stores its value and fires a property event with the old and
 * new values. No setter checks its value, so zero or negative sizes and gaps are stored as given.
 */
package com.renretec.aggregate.common.widget.component;

import java.awt.Color;
import java.awt.Insets;

import javax.swing.SwingConstants;

import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.context.WLedDisplayContext;

/**
 * LED display: a text drawn with dots of the foreground colour on the background; dots that are off show in dotOffColor.
 */
public class WLedDisplay extends WAbstractComponent
{
  /**
   * Empty string, not null, by default.
   */
  private String text = "";
  /**
   * SwingConstants values; both alignments start centred.
   */
  private int horizontalAlignment = SwingConstants.CENTER;
  private int verticalAlignment = SwingConstants.CENTER;
  /**
   * Dark grey, so unlit dots differ from the black background.
   */
  private Color dotOffColor = new Color(40, 40, 40);
  /**
   * By default each dot is 3 by 3 pixels, with 1-pixel gaps between dots and 2 pixels of padding
   * on every side.
   */
  private int dotWidth = 3;
  private int dotHeight = 3;
  private int horizontalGap = 1;
  private int verticalGap = 1;
  private Insets padding = new Insets(2, 2, 2, 2);
  
  public WLedDisplay(String name)
  {
    super(name, "ledDisplay", WLedDisplayContext.class, Res.get().getString("wLedDisplay"), "gb_component_led_display", "ls_widgets_led_display");
    // Opaque, so the black background set next is painted.
    setOpaque(true);
    setBackground(Color.BLACK);
    setForeground(Color.GREEN);
    setWidth(200);
    setHeight(40);
  }
  
  public String getText()
  {
    return text;
  }
  
  public void setText(String text)
  {
    Object old = this.text;
    this.text = text;
    firePropertyChange("text", old, text);
  }
  
  public int getHorizontalAlignment()
  {
    return horizontalAlignment;
  }
  
  public void setHorizontalAlignment(int horizontalAlignment)
  {
    Object old = this.horizontalAlignment;
    this.horizontalAlignment = horizontalAlignment;
    firePropertyChange("horizontalAlignment", old, horizontalAlignment);
  }
  
  public int getVerticalAlignment()
  {
    return verticalAlignment;
  }
  
  public void setVerticalAlignment(int verticalAlignment)
  {
    Object old = this.verticalAlignment;
    this.verticalAlignment = verticalAlignment;
    firePropertyChange("verticalAlignment", old, verticalAlignment);
  }
  
  public Color getDotOffColor()
  {
    return dotOffColor;
  }
  
  public void setDotOffColor(Color dotOffColor)
  {
    Object old = this.dotOffColor;
    this.dotOffColor = dotOffColor;
    firePropertyChange("dotOffColor", old, dotOffColor);
  }
  
  public int getDotWidth()
  {
    return dotWidth;
  }
  
  public void setDotWidth(int dotWidth)
  {
    Object old = this.dotWidth;
    this.dotWidth = dotWidth;
    firePropertyChange("dotWidth", old, dotWidth);
  }
  
  public int getDotHeight()
  {
    return dotHeight;
  }
  
  public void setDotHeight(int dotHeight)
  {
    Object old = this.dotHeight;
    this.dotHeight = dotHeight;
    firePropertyChange("dotHeight", old, dotHeight);
  }
  
  public int getHorizontalGap()
  {
    return horizontalGap;
  }
  
  public void setHorizontalGap(int horizontalGap)
  {
    Object old = this.horizontalGap;
    this.horizontalGap = horizontalGap;
    firePropertyChange("horizontalGap", old, horizontalGap);
  }
  
  public int getVerticalGap()
  {
    return verticalGap;
  }
  
  public void setVerticalGap(int verticalGap)
  {
    Object old = this.verticalGap;
    this.verticalGap = verticalGap;
    firePropertyChange("verticalGap", old, verticalGap);
  }
  
  public Insets getPadding()
  {
    // Returns the stored Insets itself. Changing its fields in place fires no event; pass a new
    // Insets to setPadding to notify listeners.
    return padding;
  }
  
  public void setPadding(Insets padding)
  {
    Object old = this.padding;
    this.padding = padding;
    firePropertyChange("padding", old, padding);
  }
  }
