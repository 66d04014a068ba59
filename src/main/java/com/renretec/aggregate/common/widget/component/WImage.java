package com.renretec.aggregate.common.widget.component;

import java.util.LinkedHashMap;
import java.util.Map;

import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.context.WImageContext;

/**
 * Image chosen by key from the component's image table; "image" is the key shown.
 */
public class WImage extends WAbstractComponent
{
  public static final String DEFAULT_IMAGE_KEY = "default";
  
  private Map<String, Data> imageTable = new LinkedHashMap<String, Data>();
  private String image = DEFAULT_IMAGE_KEY;
  private boolean stretch;
  
  public WImage(String name)
  {
    super(name, "image", WImageContext.class, Res.get().getString("wImage"), "gb_component_image", "ls_widgets_image");
    imageTable.put(DEFAULT_IMAGE_KEY, null);
  }
  
  /**
   * Images by key, in order (a copy).
   */
  public Map<String, Data> getImageTable()
  {
    return new LinkedHashMap<String, Data>(imageTable);
  }
  
  public void setImageTable(Map<String, Data> imageTable)
  {
    Map<String, Data> old = getImageTable();
    this.imageTable = new LinkedHashMap<String, Data>(imageTable);
    firePropertyChange("imageTable", old, getImageTable());
  }
  
  /**
   * Key of the image shown.
   */
  public String getImage()
  {
    return image;
  }
  
  public void setImage(String image)
  {
    String old = this.image;
    this.image = image;
    firePropertyChange("image", old, image);
  }
  
  /**
   * The image shown, or null.
   */
  public Data getCurrentImage()
  {
    return image != null ? imageTable.get(image) : null;
  }
  
  public boolean isStretch()
  {
    return stretch;
  }
  
  public void setStretch(boolean stretch)
  {
    boolean old = this.stretch;
    this.stretch = stretch;
    firePropertyChange("stretch", old, stretch);
  }
  
  @Override
  public WImage clone()
  {
    WImage clone = (WImage) super.clone();
    clone.imageTable = new LinkedHashMap<String, Data>(imageTable);
    return clone;
  }
}
