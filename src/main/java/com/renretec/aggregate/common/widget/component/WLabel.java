/*
 * Label component that adds an optional icon and a vertical alignment to a text component; its
 * text starts as the component's name.
 */
package com.renretec.aggregate.common.widget.component;

import javax.swing.SwingConstants;

import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.context.WLabelContext;

/**
 * Label: a text and an optional icon.
 */
public class WLabel extends WTextComponent
{
  private Data icon;
  /**
   * Holds a SwingConstants value and starts centred.
   */
  private int verticalAlignment = SwingConstants.CENTER;
  
  public WLabel(String name)
  {
    super(name, "label", WLabelContext.class, Res.get().getString("wLabel"), "gb_component_label", "ls_widgets_label");
    setText(name);
  }
  
  /**
   * Icon image, or null for none.
   */
  public Data getIcon()
  {
    return icon;
  }
  
  public void setIcon(Data icon)
  {
    Data old = this.icon;
    this.icon = icon;
    firePropertyChange("icon", old, icon);
  }
  
  public int getVerticalAlignment()
  {
    return verticalAlignment;
  }
  
  public void setVerticalAlignment(int verticalAlignment)
  {
    int old = this.verticalAlignment;
    // Any int is stored without checking that it is a SwingConstants alignment.
    this.verticalAlignment = verticalAlignment;
    firePropertyChange("verticalAlignment", old, verticalAlignment);
  }
}
