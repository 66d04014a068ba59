/*
 * Holds a vector drawing plus display settings, and each public setter except the size and
 * view-box ones fires a property change with the old and new value. A default image is read once
 * from a class resource when the class loads. The drawing's own sizes come in from outside:
 * original width and height, or the bounding-box sizes when maximize is on. These feed
 * fixAspectRatioIfNeeded and getQuadrantRotationScale, but only take effect once
 * setContainerLayout has marked the layout absolute and preserveAspectRatio is true.
 */
package com.renretec.aggregate.common.widget.component;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.util.Util;
import com.renretec.aggregate.common.widget.ImageData;
import com.renretec.aggregate.common.widget.context.WVectorDrawingContext;

import java.awt.Point;

public class WVectorDrawing extends WAbstractComponent
{
  private static final Point COMPONENT_DEFAULT_SIZE = new Point(200, 200);

  public static final String VECTOR_DRAWING_SVG = "vectorDrawing.svg";
  public static Data DEFAULT_IMAGE_DATA = null;
  static
  {
    try
    {
      // Any exception while reading or building the image is caught and logged. DEFAULT_IMAGE_DATA
      // then stays null, so new instances start with a null drawing.
      DEFAULT_IMAGE_DATA = new ImageData(Util.readStream(WVectorDrawing.class.getResourceAsStream(VECTOR_DRAWING_SVG)));
    } catch (Exception ex)
    {
      Log.WIDGETS.warn("Error loading default image", ex);
    }
  }

  private Data drawing;
  private float scale;
  private float rotation;
  private int quadrantRotation;
  private boolean flipHorizontal;
  private boolean flipVertical;
  private String horizontalAlign;
  private String verticalAlign;
  private boolean preserveAspectRatio;
  private float xMarginPercent;
  private float yMarginPercent;
  private String originalViewBox;

  private boolean enableInteractions;
  private boolean maximize;
  
  private int containerLayout;
  private Float originalWidth;
  private Float originalHeight;
  private Float bboxWidth;
  private Float bboxHeight;

  public WVectorDrawing(String name)
  {
    super(
        name,
        "vectorDrawing",
        WVectorDrawingContext.class,
        Cres.get().getString("wVectorDrawing"),
        "gb_component_vectordrawing",
        "ls_widgets_vector_drawing"
    );

    setSize(COMPONENT_DEFAULT_SIZE);
    // Goes through setDrawing, so a "drawing" change is fired during construction.
    setDrawing(DEFAULT_IMAGE_DATA);
    scale = 1f;
    horizontalAlign = "xMid";
    verticalAlign = "YMid";
    preserveAspectRatio = true;
    maximize = false;
  }

  @Override
  public WVectorDrawing clone()
  {
    // The clone gets its own drawing via Data.clone when one is set; every other field is copied
    // as super.clone leaves it.
    WVectorDrawing clone = (WVectorDrawing) super.clone();
    if (drawing != null)
    {
      clone.drawing = drawing.clone();
    }
    return clone;
  }

  @Override
  public boolean isResizeProportionally()
  {
    // containerLayout is 0 until setContainerLayout is called, so proportional resizing depends on
    // the caller supplying the layout.
    return preserveAspectRatio && containerLayout == WContainer.LAYOUT_ABSOLUTE;
  }

  public void fixAspectRatioIfNeeded()
  {
    Float height = getAspectHeight();
    Float width = getAspectWidth();

    // Does nothing until both aspect sizes for the current maximize mode have been set, since the
    // Float fields start null.
    if(height != null && width != null && isResizeProportionally())
    {
      boolean swapWidthHeight = isSwapWidthHeight();

      // The shorter side is kept and the other is derived from it. Example: a 100x200 box with an
      // original of 300x150 and no swap gives height 100*150/300 = 50. With an odd quadrant
      // rotation the ratio is inverted because the drawing is turned a quarter.
      if(getWidth() < getHeight())
      {
        float fixedHeight = swapWidthHeight ? (getWidth() * width) / height : (getWidth() * height) / width;
        setHeight(Math.round(fixedHeight));
      }
      else
      {
        float fixedWidth = swapWidthHeight ? (getHeight() * height) / width : (getHeight() * width) / height;
        setWidth(Math.round(fixedWidth));
      }
    }
  }

  private Float getAspectWidth()
  {
    // Maximize measures by the bounding box; otherwise the original drawing size is used.
    return isMaximize() ? bboxWidth : originalWidth;
  }

  private Float getAspectHeight()
  {
    return isMaximize() ? bboxHeight : originalHeight;
  }


  public boolean isSwapWidthHeight()
  {
    // Odd counts mean a quarter or three-quarter turn. In Java a negative odd value gives
    // remainder -1, so it counts as not swapped.
    return quadrantRotation % 2 == 1;
  }

  public String getOriginalViewBox()
  {
    return originalViewBox;
  }

  public void setOriginalViewBox(String originalViewBox)
  {
    this.originalViewBox = originalViewBox;
  }

  public Data getDrawing()
  {
    return drawing;
  }

  public void setDrawing(Data drawing)
  {
    Object old = this.drawing;
    this.drawing = drawing;

    firePropertyChange("drawing", old, drawing);
  }

  public float getScale()
  {
    return scale;
  }

  public void setScale(float scale)
  {
    Object old = this.scale;
    this.scale = scale;

    firePropertyChange("scale", old, scale);
  }

  public float getRotation()
  {
    return rotation;
  }

  public void setRotation(float rotation)
  {
    Object old = this.rotation;
    this.rotation = rotation;

    firePropertyChange("rotation", old, rotation);
  }

  public int getQuadrantRotation()
  {
    return quadrantRotation;
  }

  public void setQuadrantRotation(int quadrantRotation)
  {
    boolean oldSwapWithHeight = isSwapWidthHeight();
    Object old = this.quadrantRotation;
    this.quadrantRotation = quadrantRotation;
    // Only acts when the swap parity actually changes and proportional resizing is in force.
    boolean swap = (oldSwapWithHeight != isSwapWidthHeight()) && isResizeProportionally();
    if (swap){
      // Squares the box before the change is fired. For example, 200x100 going from rotation 0 to
      // 1 becomes 200x200.
      setHeight(getWidth());
    }
    firePropertyChange("quadrantRotation", old, quadrantRotation);
  }

  public boolean isFlipHorizontal()
  {
    return flipHorizontal;
  }

  public void setFlipHorizontal(boolean flipHorizontal)
  {
    Object old = this.flipHorizontal;
    this.flipHorizontal = flipHorizontal;

    firePropertyChange("flipHorizontal", old, flipHorizontal);
  }

  public boolean isFlipVertical()
  {
    return flipVertical;
  }

  public void setFlipVertical(boolean flipVertical)
  {
    Object old = this.flipVertical;
    this.flipVertical = flipVertical;

    firePropertyChange("flipVertical", old, flipVertical);
  }

  public float getxMarginPercent()
  {
    return xMarginPercent;
  }

  public void setxMarginPercent(float xMarginPercent)
  {
    Object old = this.xMarginPercent;
    this.xMarginPercent = xMarginPercent;

    firePropertyChange("xMarginPercent", old, xMarginPercent);
  }

  public float getyMarginPercent()
  {
    return yMarginPercent;
  }

  public void setyMarginPercent(float yMarginPercent)
  {
    Object old = this.yMarginPercent;
    this.yMarginPercent = yMarginPercent;

    firePropertyChange("yMarginPercent", old, yMarginPercent);
  }

  public String getHorizontalAlign()
  {
    return horizontalAlign;
  }

  public void setHorizontalAlign(String horizontalAlign)
  {
    Object old = this.horizontalAlign;
    this.horizontalAlign = horizontalAlign;

    firePropertyChange("horizontalAlign", old, horizontalAlign);
  }

  public String getVerticalAlign()
  {
    return verticalAlign;
  }

  public void setVerticalAlign(String verticalAlign)
  {
    Object old = this.verticalAlign;
    this.verticalAlign = verticalAlign;

    firePropertyChange("verticalAlign", old, verticalAlign);
  }

  public boolean isPreserveAspectRatio()
  {
    return preserveAspectRatio;
  }

  public void setPreserveAspectRatio(boolean preserveAspectRatio)
  {
    Object old = this.preserveAspectRatio;
    this.preserveAspectRatio = preserveAspectRatio;

    firePropertyChange("preserveAspectRatio", old, preserveAspectRatio);
  }

  public boolean isEnableInteractions()
  {
    return enableInteractions;
  }

  public void setEnableInteractions(boolean enableInteractions)
  {
    Object old = this.enableInteractions;
    this.enableInteractions = enableInteractions;

    firePropertyChange("enableInteractions", old, enableInteractions);
  }

  public boolean isMaximize()
  {
    return maximize;
  }

  public void setMaximize(boolean maximize)
  {
    Object old = this.maximize;
    this.maximize = maximize;

    firePropertyChange("maximize", old, maximize);
  }

  /**
   * Fires no property change; it only feeds isResizeProportionally.
   */
  public void setContainerLayout(int containerLayout)
  {
    this.containerLayout = containerLayout;
  }

  public void setOriginalWidth(float originalWidth)
  {
    this.originalWidth = originalWidth;
  }

  public void setOriginalHeight(float originalHeight)
  {
    this.originalHeight = originalHeight;
  }

  public float getQuadrantRotationScale(){
    // When swapped, returns the larger side over the smaller, so 300x150 gives 2; otherwise 1.
    // Both aspect sizes must be set when swapped, since they are unboxed here.
    return isSwapWidthHeight() ? Math.max(getAspectWidth()/getAspectHeight(), getAspectHeight()/getAspectWidth()) : 1;
  }

  public void setBBoxWidth(float viewBoxWidth)
  {
    this.bboxWidth = viewBoxWidth;
  }

  public void setBBoxHeight(float viewBoxHeight)
  {
    this.bboxHeight = viewBoxHeight;
  }
}
