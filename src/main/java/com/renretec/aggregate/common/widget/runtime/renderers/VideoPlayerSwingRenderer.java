/*
 * Stands in for a video player with a centred label whose text is read from the runtime resources
 * under the key "rNoVideo", since this runtime plays no video.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;
import com.renretec.aggregate.common.widget.runtime.Rres;

/**
 * Place of a video player: this runtime plays no video and says so in its place.
 */
public class VideoPlayerSwingRenderer extends DefaultSwingComponentRenderer<WComponent, WComponentContext, JLabel, SwingRendererSupport>
{
  public VideoPlayerSwingRenderer(WComponentContext componentContext, AbstractSwingWidgetEngine engine)
  {
    super(componentContext, engine);
  }
  
  @Override
  public JLabel createRender()
  {
    return new JLabel(Rres.get().getString("rNoVideo"), SwingConstants.CENTER);
  }
}
