/*
 * Abstract Swing widget engine that shows the viewer's main template component inside a container
 * supplied by a subclass through getMainContainer. It stores the action executor and script
 * compiler passed to its constructor and builds a fresh data model from the current widget on
 * request. start gives the container a BorderLayout before the base start runs, and
 * resetMainComponent later replaces the container's contents on a worker. Client errors are only
 * written to the widget log as warnings.
 */
package com.renretec.aggregate.common.widget.runtime;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.script.ScriptCompiler;
import com.renretec.aggregate.common.util.AggreGateSwingWorker;
import com.renretec.aggregate.common.util.ReferredActionExecutor;
import com.renretec.aggregate.common.util.RemoteConnector;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.engine.WidgetDataModel;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Frame;
import java.util.concurrent.ExecutorService;

import javax.swing.JComponent;

public abstract class DefaultSwingWidgetEngine extends AbstractSwingWidgetEngine {

    private final ReferredActionExecutor actionExecutor;
    private final ScriptCompiler scriptCompiler;

    @Override
    protected WidgetDataModel createDataModel() {
        // A new model is built from the current widget on every call rather than being cached
        // here.
        WidgetDataModel dm = new WidgetDataModel();
        dm.rebuildFromWidget(getWidget());
        return dm;
    }

    @Override
    public Frame getMainFrame() {
        // The main frame is simply the parent frame handed to the constructor.
        return getParentFrame();
    }

    /**
     * The caller and input may be null; the embedded subclass passes null for both.
     */
    public DefaultSwingWidgetEngine(String title, Frame parentFrame, ContextManager cm,
            Context defaultContext, CallerController caller, WidgetTemplate template, DataTable input, String uniqueScriptPrefix,
            RemoteConnector connector, ExecutorService executorService, ReferredActionExecutor actionExecutor, ScriptCompiler scriptCompiler) {
        super(title, parentFrame, cm, defaultContext, caller,
                template, input, uniqueScriptPrefix, connector, executorService, false);
        this.actionExecutor = actionExecutor;
        this.scriptCompiler = scriptCompiler;
    }

    @Override
    public void start() {
        // The layout is set before the base start so that the BorderLayout.CENTER constraint used
        // in resetMainComponent takes effect.
        getMainContainer().setLayout(new BorderLayout());
        super.start();
    }

    @Override
    public void resetMainComponent() {

        // The swap runs in an AggreGateSwingWorker; a null main component returns early and leaves
        // the current contents in place.
        new AggreGateSwingWorker() {

            public void run() {
                try {
                    JComponent mc = getViewer().getMainTemplateComponent();
                    if (mc == null) {
                        return;
                    }

                    Log.WIDGETS.debug("Resetting widget main component to: " + mc);

                    // The container is cleared before adding, so it always holds just the newest
                    // main component.
                    getMainContainer().removeAll();
                    getMainContainer().add(mc, BorderLayout.CENTER);

                } catch (Exception ex) {
                    // The same resource string serves as both title and message, and the override
                    // below only logs it.
                    showErrorToClient(Res.get().getString("wWidgetStartFailed"), Res.get().getString("wWidgetStartFailed"), ex);
                }
            }
        }.execute();
    }

    protected abstract Container getMainContainer();

    @Override
    protected void afterEngineStopped() {
    }

    public ReferredActionExecutor getActionExecutor() {
        return actionExecutor;
    }

    @Override
    public ScriptCompiler getScriptCompiler() {
        return scriptCompiler;
    }

    @Override
    protected void showErrorToClient(String title, String message, Exception ex) {
        // The title is ignored; the error is only logged and nothing is shown to the user.
        Log.WIDGETS.warn(message, ex);
    }
}
