package com.renretec.aggregate.client.guibuilder.renderers;

import com.renretec.aggregate.client.guibuilder.CommonMenuItem;
import com.renretec.aggregate.client.guibuilder.EmbeddedEditorWidgetEngine;
import com.renretec.aggregate.client.guibuilder.GUIBuilder;
import com.renretec.aggregate.client.guibuilder.WorkFormViewer;
import com.renretec.aggregate.client.guibuilder.editableComponent.DesignerModeEditableComponent;
import com.renretec.aggregate.client.util.ClientUtils;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.WidgetUtils;
import com.renretec.aggregate.common.widget.component.WSubWidget;
import com.renretec.aggregate.common.widget.context.WSubWidgetContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;
import com.renretec.aggregate.common.widget.runtime.EmbeddedSwingWidgetEngine;
import com.renretec.aggregate.common.widget.runtime.renderers.SubWidgetSwingRenderer;
import com.renretec.aggregate.component.ComponentHelper;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.JPanel;

/**
 * Editor renderer for a sub-widget. Rendering, stopping and property changes go to an inner Swing
 * renderer whose embedded engine is an EmbeddedEditorWidgetEngine rather than the plain runtime
 * engine.
 */
public class SubWidgetEditorRenderer extends AbstractEditorRenderer<WSubWidget, WSubWidgetContext, DesignerModeEditableComponent, JPanel> {
  SubWidgetSwingRenderer delegateSwingRenderer;

  public SubWidgetEditorRenderer(GUIBuilder guiBuilder, WSubWidgetContext context) {
    super(guiBuilder, context);
    delegateSwingRenderer = new DelegateSubWidgetSwingRenderer(context, guiBuilder);
    WorkFormViewer.setRendererSupport(context, delegateSwingRenderer);
  }

  @Override
  public JPanel createRender() {
    return delegateSwingRenderer.createRender();
  }

  @Override
  public void stop() {
    // The delegate is stopped before this renderer's own teardown runs.
    delegateSwingRenderer.stop();
    super.stop();
  }

  @Override
  public void componentPropertyChanged(String property) {
    delegateSwingRenderer.componentPropertyChanged(property);
    super.componentPropertyChanged(property);
  }

  @Override
  public void buildContextMenu(Map<String, CommonMenuItem> itemsMap, boolean first, Point point) {
    super.buildContextMenu(itemsMap, first, point);

    // Adds a menu item that opens the referenced widget's template in a separate GUIBuilder.
    createCommonPopupMenuItem(itemsMap, first, 1, Res.get().getString("wEditWidgetTemplate"), new EditWidgetActionListener(), 1000);
  }

  private class EditWidgetActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      // If the reference does not resolve to a context, the action does nothing.
      Context subWidgetContext = getEngine().getServerContextManager().get(getComponent().getReference());
      if (subWidgetContext != null) {
        try {
          final String templateString = SubWidgetSwingRenderer.templateStringOf(subWidgetContext, getEngine().getCallerController());
          final String uniqueScriptPrefix = WidgetUtils.uniqueScriptPrefixFor(subWidgetContext);
          GUIBuilder guiBuilder = new GUIBuilder(subWidgetContext.getDescription(), getEngine().getServerContextManager(), subWidgetContext, getEngine().getDefaultServerContext(), templateString, uniqueScriptPrefix, getGuiBuilder().getConnector(), ComponentHelper.getIoThreadPool());
          
          try {
            // Copies this builder's docking layout into the new builder so both windows share the
            // same arrangement.
            byte[] parentGuiBuilderLayout = ClientUtils.getLayoutData(getGuiBuilder().getMainFrame().getDockingManager());
            ClientUtils.applyLayoutData(guiBuilder.getMainFrame().getDockingManager(), parentGuiBuilderLayout);
          } catch (Exception ex) {
            Log.GUIBUILDER.warn("Error setting layout data", ex);
          }
          guiBuilder.start();
        } catch (ContextException ex) {
          ((GUIBuilder) getEngine()).showErrorToClient(Res.get().getString("wLoadError"), ex.getMessage(), ex);
        }
      }
    }
  }

  private class DelegateSubWidgetSwingRenderer extends SubWidgetSwingRenderer {
    public DelegateSubWidgetSwingRenderer(WSubWidgetContext sp, GUIBuilder guiBuilder) {
      super(sp, guiBuilder);
    }


    /**
     * Embedded templates inside the editor run on an EmbeddedEditorWidgetEngine instead of the
     * runtime one.
     */
    protected EmbeddedSwingWidgetEngine createEmbeddedEngine(String title, AbstractSwingWidgetEngine parentEngine, WidgetTemplate wt, String scriptPrefix) {
      return new EmbeddedEditorWidgetEngine(title, this, parentEngine, wt, scriptPrefix);
    }
  }

}
