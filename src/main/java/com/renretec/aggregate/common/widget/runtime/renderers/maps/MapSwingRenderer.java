/*
 * Swing renderer for the map widget that hands all map work to a delegate. createRender makes a
 * BorderLayout panel, and the OSM-based delegate fills it with the map viewer. Property changes
 * and stop are passed to the delegate before the superclass handles them.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.maps;

import com.renretec.aggregate.common.widget.component.WMap;
import com.renretec.aggregate.common.widget.context.WMapContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;
import com.renretec.aggregate.common.widget.runtime.renderers.DefaultSwingComponentRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.SwingRendererSupport;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public class MapSwingRenderer extends DefaultSwingComponentRenderer<WMap, WMapContext, JPanel, SwingRendererSupport>
{
    
    private MapRendererDelegate delegate;

    public MapSwingRenderer(WMapContext componentContext, AbstractSwingWidgetEngine engine)
    {
        super(componentContext, engine);
    }

    @Override
    public JPanel createRender()
    {
        // The delegate exists only after this call. componentPropertyChanged and stop dereference
        // it, so createRender must run before them.
        delegate = new OsmMapRendererDelegate(this);
        JPanel render = new JPanel(new BorderLayout());
        delegate.render(render);
        
        return render;
    }
    
    @Override
    public void componentPropertyChanged(String property)
    {
        delegate.componentPropertyChanged(property);
        super.componentPropertyChanged(property);
    }
    
    @Override
    public void stop()
    {
        delegate.stop();
        super.stop();
    }
    
}
