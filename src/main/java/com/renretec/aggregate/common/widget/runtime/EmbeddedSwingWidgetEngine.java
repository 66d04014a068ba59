/*
 * Runs a widget inside another widget, drawing into the main panel of the sub-widget renderer that
 * hosts it. It borrows the parent engine's frame, context manager, default context and connector,
 * and uses the shared IO thread pool, a new ClientReferredActionExecutor and the default script
 * compiler. It renders through a DefaultSwingViewer, and after a successful start it notifies the
 * host renderer's support and relays out the host panel.
 */
package com.renretec.aggregate.common.widget.runtime;

import com.renretec.aggregate.client.action.ClientReferredActionExecutor;
import com.renretec.aggregate.common.util.AggreGateSwingWorker;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.WidgetUtils;
import com.renretec.aggregate.common.widget.runtime.renderers.SubWidgetSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.SwingRendererSupport;
import com.renretec.aggregate.component.ComponentHelper;

import java.awt.Container;

import javax.swing.JPanel;

public class EmbeddedSwingWidgetEngine extends DefaultSwingWidgetEngine {

    private final SubWidgetSwingRenderer subWidgetSwingRenderer;

    /**
     * No caller controller and no input table are passed, so the embedded widget starts with null
     * for both.
     */
    public EmbeddedSwingWidgetEngine(String title, SubWidgetSwingRenderer subWidgetSwingRenderer, AbstractSwingWidgetEngine parentEngine, WidgetTemplate wt, String scriptPrefix) {
        super(title, parentEngine.getMainFrame(), parentEngine.getServerContextManager(), parentEngine.getDefaultServerContext(), null, wt, null,
                scriptPrefix, parentEngine.getConnector(), ComponentHelper.getIoThreadPool(), new ClientReferredActionExecutor(),
                WidgetUtils.defaultScriptCompiler());
        this.subWidgetSwingRenderer = subWidgetSwingRenderer;
    }

    @Override
    public boolean isEmbedded() {
        return true;
    }

    @Override
    protected Container getMainContainer() {
        // Because this is the host renderer's panel, resetMainComponent from the base class places
        // the embedded content directly inside the host widget.
        return subWidgetSwingRenderer.getMainPanel();
    }

    @Override
    protected AbstractSwingViewer createGEViewer() {
        return new DefaultSwingViewer(this);
    }

    @Override
    protected void onStartSuccess() {
        // Base success handling runs first; the host renderer's support is then told the content
        // changed, and revalidating the panel makes Swing lay out the newly added component.
        super.onStartSuccess();
        new AggreGateSwingWorker() {
            public void run() {
                ((SwingRendererSupport)subWidgetSwingRenderer.getRendererSupport()).renderChanged();
                ((JPanel)subWidgetSwingRenderer.getRender()).revalidate();
            }
        }.execute();
    }
}
