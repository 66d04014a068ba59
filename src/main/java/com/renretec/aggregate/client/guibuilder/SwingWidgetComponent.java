/*
 * Swing container that hosts a running widget built from a template string. The constructor parses
 * the template and creates a DefaultSwingWidgetEngine whose viewer is a DefaultSwingViewer and
 * whose main container is this component. Errors from the engine go to the client error dialog at
 * WARN level. start and shutdown delegate to the engine. The frame passed to setFrame is removed
 * from the client's frame registry once the engine stops.
 */
package com.renretec.aggregate.client.guibuilder;

import com.renretec.aggregate.client.gui.InternalFrame;
import com.renretec.aggregate.client.util.ClientUtils;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.script.ScriptCompiler;
import com.renretec.aggregate.common.util.ReferredActionExecutor;
import com.renretec.aggregate.common.util.RemoteConnector;
import com.renretec.aggregate.common.widget.WidgetExport;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.engine.WidgetEngine;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingViewer;
import com.renretec.aggregate.common.widget.runtime.DefaultSwingViewer;
import com.renretec.aggregate.common.widget.runtime.DefaultSwingWidgetEngine;
import com.renretec.aggregate.component.ComponentHelper;
import com.renretec.aggregate.component.DmfComponent;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Frame;

import javax.swing.SwingUtilities;

import org.apache.log4j.Level;

public class SwingWidgetComponent extends DmfComponent {

    private final WidgetEngine engine;
    private InternalFrame internalFrame = null;  
    
    public SwingWidgetComponent(String title, Frame parentFrame, ContextManager cm, Context defaultContext, String template, DataTable input, String uniqueScriptPrefix, RemoteConnector connector, ReferredActionExecutor actionExecutor, ScriptCompiler scriptCompiler) 
    {
        WidgetTemplate widgetTemplate;
        
        try {
            // A parse failure becomes an IllegalArgumentException that carries the parser's
            // message and cause.
            widgetTemplate = WidgetExport.importWidget(template);
        } catch (Exception ex) {
            throw new IllegalArgumentException("Failed to parse widget template: " + ex.getMessage(), ex);
        }
        
        // The engine takes its I/O threads from the pool shared through ComponentHelper.
        this.engine = new DefaultSwingWidgetEngine(title, parentFrame, cm, defaultContext, null, widgetTemplate, input, uniqueScriptPrefix, connector, ComponentHelper.getIoThreadPool(), actionExecutor, scriptCompiler) 
        {
            @Override
            protected AbstractSwingViewer createGEViewer() 
            {
                return new DefaultSwingViewer(this);
            }
            
            @Override
            protected void afterEngineStopped() 
            {
                // Frame removal is queued onto the Swing event thread rather than run inline.
                SwingUtilities.invokeLater(new Runnable() 
                {
                    public void run()
                    {
                        if (internalFrame != null)
                        {
                            InternalFrame oldFrame = ClientUtils.findFrame(internalFrame.getKey());
                            // The frame is removed only if the frame registered under its key is
                            // this same instance, so a different frame registered with that key is
                            // left in place.
                            if (internalFrame == oldFrame)
                                ClientUtils.removeFrame(internalFrame.getKey());
                        }
                    }
                });
            }
            
             @Override
            protected void showErrorToClient(String title, String message, Exception ex) 
            {
                ClientUtils.showError(getParentFrame(), Level.WARN, title, message, ex);
            }
            
            @Override
            protected Container getMainContainer() 
            {
                // The engine builds its user interface inside this component.
                return SwingWidgetComponent.this;
            }
            
        };
        
        // The BorderLayout is set after the engine has been constructed.
        setLayout(new BorderLayout());
    }
    
    public void shutdown() 
    {
        engine.stop();
    }

    public void start() 
    {
        engine.start();
    }

    public WidgetEngine getEngine() 
    {
        return engine;
    }      
    
    public void setFrame(InternalFrame frame)
    {
        // The frame may remain null, in which case nothing is removed when the engine stops.
        internalFrame = frame;
    }
}
