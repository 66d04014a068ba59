/*
 * Holds a video player's settings: the stream URL, null until set, and flags for starting playback
 * automatically and for showing controls, both true by default. Each setter fires a property
 * change named after the property.
 */
package com.renretec.aggregate.common.widget.component;

import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.context.WVideoPlayerContext;

/**
 * Video player showing the stream at a URL.
 */
public class WVideoPlayer extends WAbstractComponent
{
  /**
   * Stored as given; nothing here checks that it is a well-formed URL.
   */
  private String url;
  private boolean autoPlay = true;
  private boolean controlsVisible = true;
  
  public WVideoPlayer(String name)
  {
    super(name, "videoPlayer", WVideoPlayerContext.class, Res.get().getString("wVideoPlayer"), "gb_component_videoPlayer", "ls_widgets_videoPlayer");
    // Default size 320 by 240.
    setWidth(320);
    setHeight(240);
  }
  
  public String getUrl()
  {
    return url;
  }
  
  public void setUrl(String url)
  {
    Object old = this.url;
    this.url = url;
    firePropertyChange("url", old, url);
  }
  
  public boolean isAutoPlay()
  {
    return autoPlay;
  }
  
  public void setAutoPlay(boolean autoPlay)
  {
    Object old = this.autoPlay;
    this.autoPlay = autoPlay;
    firePropertyChange("autoPlay", old, autoPlay);
  }
  
  public boolean isControlsVisible()
  {
    return controlsVisible;
  }
  
  public void setControlsVisible(boolean controlsVisible)
  {
    Object old = this.controlsVisible;
    this.controlsVisible = controlsVisible;
    firePropertyChange("controlsVisible", old, controlsVisible);
  }
  }
