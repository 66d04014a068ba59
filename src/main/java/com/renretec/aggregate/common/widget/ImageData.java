/*
 * Thin Data subclass for image bytes whose clone is narrowed to return ImageData, so callers need
 * no cast.
 */
package com.renretec.aggregate.common.widget;

import com.renretec.aggregate.common.data.Data;

/**
 * Image or drawing bytes (PNG, JPEG, GIF, SVG...) held by a widget component.
 */
public class ImageData extends Data
{
  public ImageData()
  {
  }
  
  public ImageData(byte[] data)
  {
    super(data);
  }
  
  @Override
  public ImageData clone()
  {
    return (ImageData) super.clone();
  }
}
