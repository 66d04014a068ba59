/*
 * Extends the panel context with widget-wide settings: a hidden allBindings variable computed from
 * the component on every read, background image settings, binding error and concurrency options,
 * and on-screen keyboard options. Binding-related definitions are filed under GROUP_BINDINGS,
 * while the rest are registered without a group argument. Unlike most contexts here, every format
 * in this class is built inside createVariableDefinitions, so each root panel context gets its own
 * TableFormat instances and current Res descriptions.
 */
package com.renretec.aggregate.common.widget.context;

import com.renretec.aggregate.common.binding.ExtendedBinding;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.context.VariableGetter;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.component.WRootPanel;

/**
 * Context of a widget's root panel: the panel variables plus the widget-wide settings (background
 * image, binding error handling and concurrency, on-screen keyboard).
 */
public class WRootPanelContext<T extends WRootPanel> extends WPanelContext<T>
{
  /**
   * Built once at class load by passing ContextUtils.GROUP_DEFAULT and the localized bindings
   * title to ContextUtils.createGroup; allBindings and the six binding options below all use it.
   */
  public static final String GROUP_BINDINGS = ContextUtils.createGroup(ContextUtils.GROUP_DEFAULT, Res.get().getString("wBindingsGroup"));
  
  public WRootPanelContext(T component, WidgetTemplate widget)
  {
    super(component, widget);
  }
  
  @Override
  protected void createVariableDefinitions()
  {
    // Inherited panel definitions, scrolling included, come first, and the root panel's own
    // follow.
    super.createVariableDefinitions();
    // The widget's bindings (read-only, hidden): the root panel announces changes of them as
    // "allBindings", which the editor records as undo steps.
    VariableDefinition bindings = new VariableDefinition("allBindings", new TableFormat(0, Integer.MAX_VALUE).addField("<target><S>").addField("<expression><S>"), true, false, "allBindings", GROUP_BINDINGS);
    bindings.setHidden(true);
    // The getter snapshots the component's bindings each time the variable is read, so the value
    // reflects the current bindings and the getter keeps no copy of its own.
    bindings.setGetter(new VariableGetter()
    {
      @Override
      public DataTable get(Context con, VariableDefinition def, CallerController caller, RequestController request) throws ContextException
      {
        // A new table per read in the definition's own format, whose record count runs from 0 to
        // Integer.MAX_VALUE, so a widget with no bindings yields an empty table.
        DataTable table = new DataTable(def.getFormat());
        for (ExtendedBinding binding : getComponent().getAllBindings())
        {
          // Fills one record per binding, positionally: target gets the reference image and
          // expression gets the expression text, matching the order of the two addField calls in
          // the format.
          table.addRecord(binding.getBinding().getReference().getImage(), binding.getBinding().getExpression().getText());
        }
        return table;
      }
    });
    // Registered through addVariableDefinition rather than addComponentPropertyDefinition, because
    // its value comes from the getter above.
    addVariableDefinition(bindings);
    addComponentPropertyDefinition(WRootPanel.V_BACKGROUND_IMAGE, Res.get().getString("wBackgroundImage"), new TableFormat(1, 1, "<" + WRootPanel.V_BACKGROUND_IMAGE + "><A><F=N><D=" + Res.get().getString("wBackgroundImage") + ">"));
    addComponentPropertyDefinition(WRootPanel.V_BACKGROUND_IMAGE_ALIGNMENT, Res.get().getString("wBackgroundImageAlignment"), new TableFormat(1, 1, "<" + WRootPanel.V_BACKGROUND_IMAGE_ALIGNMENT + "><I><D=" + Res.get().getString("wBackgroundImageAlignment") + ">"));
    // This and the next five calls pass GROUP_BINDINGS as a fourth argument; the image and
    // keyboard properties use the three-argument form.
    addComponentPropertyDefinition("ignoreBindingErrors", Res.get().getString("wIgnoreBindingErrors"), new TableFormat(1, 1, "<ignoreBindingErrors><B><D=" + Res.get().getString("wIgnoreBindingErrors") + ">"), GROUP_BINDINGS);
    addComponentPropertyDefinition("logBindingsExecution", Res.get().getString("wLogBindingsExecution"), new TableFormat(1, 1, "<logBindingsExecution><B><D=" + Res.get().getString("wLogBindingsExecution") + ">"), GROUP_BINDINGS);
    addComponentPropertyDefinition(WRootPanel.V_STARTUP_BINDINGS_CONCURRENCY, Res.get().getString("wStartupBindingsConcurrency"), new TableFormat(1, 1, "<" + WRootPanel.V_STARTUP_BINDINGS_CONCURRENCY + "><B><D=" + Res.get().getString("wStartupBindingsConcurrency") + ">"), GROUP_BINDINGS);
    addComponentPropertyDefinition(WRootPanel.V_NORMAL_CONCURRENT_BINDINGS, Res.get().getString("wNormalConcurrentBindings"), new TableFormat(1, 1, "<" + WRootPanel.V_NORMAL_CONCURRENT_BINDINGS + "><I><D=" + Res.get().getString("wNormalConcurrentBindings") + ">"), GROUP_BINDINGS);
    addComponentPropertyDefinition(WRootPanel.V_MAXIMUM_CONCURRENT_BINDINGS, Res.get().getString("wMaximumConcurrentBindings"), new TableFormat(1, 1, "<" + WRootPanel.V_MAXIMUM_CONCURRENT_BINDINGS + "><I><D=" + Res.get().getString("wMaximumConcurrentBindings") + ">"), GROUP_BINDINGS);
    addComponentPropertyDefinition(WRootPanel.V_MAXIMUM_BINDING_QUEUE_LENGTH, Res.get().getString("wMaximumBindingQueueLength"), new TableFormat(1, 1, "<" + WRootPanel.V_MAXIMUM_BINDING_QUEUE_LENGTH + "><I><D=" + Res.get().getString("wMaximumBindingQueueLength") + ">"), GROUP_BINDINGS);
    addComponentPropertyDefinition(WRootPanel.V_NATIVE_ONSCREEN_KEYBOARD_COMMAND, Res.get().getString("wNativeOnscreenKeyboardCommand"), new TableFormat(1, 1, "<" + WRootPanel.V_NATIVE_ONSCREEN_KEYBOARD_COMMAND + "><S><D=" + Res.get().getString("wNativeOnscreenKeyboardCommand") + ">"));
    addComponentPropertyDefinition(WRootPanel.V_EMBEDDED_ONSCREEN_KEYBOARD_FONT_SIZE, Res.get().getString("wEmbeddedOnscreenKeyboardFontSize"), new TableFormat(1, 1, "<" + WRootPanel.V_EMBEDDED_ONSCREEN_KEYBOARD_FONT_SIZE + "><I><D=" + Res.get().getString("wEmbeddedOnscreenKeyboardFontSize") + ">"));
  }
}
