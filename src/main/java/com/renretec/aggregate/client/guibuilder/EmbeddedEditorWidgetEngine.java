/*
 * An embedded Swing widget engine flagged as an editor. The constructor passes every argument
 * unchanged to EmbeddedSwingWidgetEngine, and the only behaviour it changes is isEditor, which
 * returns true.
 */
package com.renretec.aggregate.client.guibuilder;

import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;
import com.renretec.aggregate.common.widget.runtime.EmbeddedSwingWidgetEngine;
import com.renretec.aggregate.common.widget.runtime.renderers.SubWidgetSwingRenderer;

public class EmbeddedEditorWidgetEngine extends EmbeddedSwingWidgetEngine
{
  public EmbeddedEditorWidgetEngine(String title, SubWidgetSwingRenderer subWidgetSwingRenderer, AbstractSwingWidgetEngine parentEngine, WidgetTemplate wt, String scriptPrefix)
  {
    super(title, subWidgetSwingRenderer, parentEngine, wt, scriptPrefix);
  }

  @Override
  public boolean isEditor()
  {
    return true;
  }
}
