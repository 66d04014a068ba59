/*
 * A thin generic base that only fixes the constructor shape (a component context plus the engine)
 * and passes both to AbstractSwingRenderer. Subclasses supply createRender and their own property
 * handling.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import javax.swing.JComponent;

import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;

/**
 * Base of the renderers the runtime viewer builds by reflection, from a (component context,
 * engine) constructor.
 */
public abstract class DefaultSwingComponentRenderer<C extends WComponent, CC extends WComponentContext, R extends JComponent, S extends SwingRendererSupport> extends
    AbstractSwingRenderer<C, CC, R, S>
{
  public DefaultSwingComponentRenderer(CC componentContext, AbstractSwingWidgetEngine engine)
  {
    super(componentContext, engine);
  }
}
