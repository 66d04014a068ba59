/*
 * Extends the text field variables with an input mask and a commit-on-valid-edit flag, both mapped
 * straight onto the component properties of the same name.
 */
package com.renretec.aggregate.common.widget.context;

import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.component.WFormattedTextField;

/**
 * Context of a formatted text field: the text field variables plus the input mask.
 */
public class WFormattedTextFieldContext extends WTextFieldContext<WComponentContext, WFormattedTextField>
{
  /**
   * Single-record formats of the mask text and the commit flag.
   */
  public static final TableFormat VFT_MASK = new TableFormat(1, 1, "<mask><S><F=N><D=" + Res.get().getString("wMask") + ">");
  public static final TableFormat VFT_COMMIT_ON_VALID_EDIT = new TableFormat(1, 1, "<commitOnValidEdit><B><A=1><D=" + Res.get().getString("wCommitOnValidEdit") + ">");
  
  public WFormattedTextFieldContext(WFormattedTextField component, WidgetTemplate widget)
  {
    super(component, widget);
  }
  
  @Override
  protected void createVariableDefinitions()
  {
    // The text field definitions come first; the mask and commit flag are appended after them.
    super.createVariableDefinitions();
    addComponentPropertyDefinition("mask", Res.get().getString("wMask"), VFT_MASK);
    addComponentPropertyDefinition("commitOnValidEdit", Res.get().getString("wCommitOnValidEdit"), VFT_COMMIT_ON_VALID_EDIT);
  }
}
