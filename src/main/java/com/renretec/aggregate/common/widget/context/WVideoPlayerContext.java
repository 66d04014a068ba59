/*
 * Publishes a video player's settings as context variables: three one-record table formats
 * describe the URL text and the two flags, and createVariableDefinitions registers each of them as
 * a component property after the base definitions. The url property is reported as the default
 * one.
 */
package com.renretec.aggregate.common.widget.context;

import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.component.WVideoPlayer;

/**
 * Context of the videoPlayer component.
 */
public class WVideoPlayerContext extends WAbstractContext<WComponentContext, WVideoPlayer>
{
  /**
   * The localized labels are read once, when the class is loaded, and are baked into each format's
   * description.
   */
  public static final TableFormat VFT_URL = new TableFormat(1, 1, "<url><S><F=N><D=" + Res.get().getString("wUrl") + ">");
  public static final TableFormat VFT_AUTO_PLAY = new TableFormat(1, 1, "<autoPlay><B><A=1><D=" + Res.get().getString("wAutoPlay") + ">");
  public static final TableFormat VFT_CONTROLS_VISIBLE = new TableFormat(1, 1, "<controlsVisible><B><A=1><D=" + Res.get().getString("wControlsVisible") + ">");
  
  public WVideoPlayerContext(WVideoPlayer component, WidgetTemplate widget)
  {
    super(component, widget);
  }
  
  @Override
  public String getDefaultPropertyName()
  {
    return "url";
  }
  
  @Override
  protected void createVariableDefinitions()
  {
    super.createVariableDefinitions();
    addComponentPropertyDefinition("url", Res.get().getString("wUrl"), VFT_URL);
    addComponentPropertyDefinition("autoPlay", Res.get().getString("wAutoPlay"), VFT_AUTO_PLAY);
    addComponentPropertyDefinition("controlsVisible", Res.get().getString("wControlsVisible"), VFT_CONTROLS_VISIBLE);
  }
}
