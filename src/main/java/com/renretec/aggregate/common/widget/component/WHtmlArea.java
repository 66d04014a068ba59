/*
 * Text component shown as HTML, whose text starts as an empty HTML document and whose size starts
 * at 200 by 100 pixels.
 */
package com.renretec.aggregate.common.widget.component;

import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.context.WTextComponentContext;

/**
 * Area showing its text as HTML.
 */
public class WHtmlArea extends WTextComponent
{
  public WHtmlArea(String name)
  {
    super(name, "htmlArea", WTextComponentContext.class, Res.get().getString("wHtmlArea"), "gb_component_html_area", "ls_widgets_html_area");
    setText("<html><body></body></html>");
    setWidth(200);
    setHeight(100);
  }
}
