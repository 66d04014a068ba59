/*
 * Models a push button that adds an icon, a vertical alignment and an ordered list of operation
 * names to the text component's properties. The public constructor supplies the button identity
 * and delegates to the protected one, which subclasses call with their own identity. The protected
 * constructor seeds the text from the name and centers it. Setters fire property changes as in the
 * base class, and the operations list is copied on every read, write and clone.
 */
package com.renretec.aggregate.common.widget.component;

import java.util.LinkedList;
import java.util.List;

import javax.swing.SwingConstants;

import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.context.WButtonContext;

/**
 * Push button. Clicking it fires its context's "click" event; its operations (e.g. "submit",
 * "logout") name what the widget does on the click besides.
 */
public class WButton extends WTextComponent
{
  private Data icon;
  private int verticalAlignment = SwingConstants.CENTER;
  private List<String> operations = new LinkedList<String>();
  
  public WButton(String name)
  {
    this(name, "button", WButtonContext.class, Res.get().getString("wButton"), "gb_component_button", "ls_widgets_button");
  }
  
  protected WButton(String name, String key, Class contextClass, String description, String iconId, String helpId)
  {
    super(name, key, contextClass, description, iconId, helpId);
    // The text starts as the component name, so a new button named ok shows "ok"; no events fire
    // because no listener exists yet.
    setText(name);
    setHorizontalAlignment(SwingConstants.CENTER);
  }
  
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
    this.verticalAlignment = verticalAlignment;
    firePropertyChange("verticalAlignment", old, verticalAlignment);
  }
  
  /**
   * Operations run on a click, in order (a copy).
   */
  public List<String> getOperations()
  {
    return new LinkedList<String>(operations);
  }
  
  public void setOperations(List<String> operations)
  {
    List<String> old = getOperations();
    this.operations = new LinkedList<String>(operations);
    // Old and new are separate copies, so setting a list with the same names in the same order
    // fires nothing.
    firePropertyChange("operations", old, getOperations());
  }
  
  @Override
  public WButton clone()
  {
    WButton clone = (WButton) super.clone();
    // super.clone already copied the base state; the list gets its own copy while the icon Data
    // stays shared.
    clone.operations = new LinkedList<String>(operations);
    return clone;
  }
}
