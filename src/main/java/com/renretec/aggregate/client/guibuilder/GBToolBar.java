/*
 * Builds and runs the GUI builder's editing toolbar, a Swing `JToolBar` whose buttons edit the
 * selected template elements. Most buttons come from `createButton`, which files each one in two
 * maps: `buttons`, keyed by function name, and `buttonGroups`, which holds its group. A click
 * reads the work pane's current selection and passes the function name to `runFunction`. That
 * method dispatches to the `GUIBuilder`, its viewer or its template changes manager. The owner
 * calls `buttonsEnabledForElements` after each selection change to recompute which buttons are
 * enabled, unless `setBlocked(true)` has frozen them. `setEnabled` disables the whole bar and
 * later restores each child's earlier state.
 */
package com.renretec.aggregate.client.guibuilder;

import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.client.guibuilder.TemplateResourcesTreeModel.TemplateResourceNode;
import com.renretec.aggregate.client.guibuilder.renderers.AbstractEditorRenderer;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.resource.ResourceManager;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WGridConstraints;
import com.renretec.aggregate.common.widget.WidgetConstants;
import com.renretec.aggregate.common.widget.WidgetUtils;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.component.WContainer;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.engine.TemplateResource;
import com.renretec.aggregate.common.widget.engine.WidgetEngine;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

public class GBToolBar extends JToolBar
{
  /**
   * Function name to its toolbar control. Keys match the names `runFunction` tests, and every key
   * is also put into `buttonGroups` at the same time.
   */
  private final Map<String, JComponent> buttons = new HashMap<String, JComponent>();
  /**
   * Function name to its group constant. The enabling code unboxes these values with `==`, which
   * works only because no key is added to `buttons` without an entry here.
   */
  private final Map<String, Integer> buttonGroups = new HashMap<String, Integer>();

  /**
   * Within this class, only the constraints group and the align group are read by the enabling
   * logic. The other group values only tag buttons.
   */
  public static final int EDIT_CONSTRAINTS_BUTTON_GROUP = 2;
  public static final int APPLICATION_CONTROL_BUTTON_GROUP = 3;
  public static final int EDIT_ALIGN_BUTTON_GROUP = 4;
  public static final int EDIT_SIZE_BUTTON_GROUP = 5;
  public static final int EDIT_SPACING_BUTTON_GROUP = 6;

  /**
   * Function names. Each is the key in both maps and the string `runFunction` dispatches on.
   */
  public static final String NEW_TEMPLATE = "newTemplate";
  public static final String OPEN_TEMPLATE = "openTemplate";
  public static final String SAVE_TEMPLATE = "saveTemplate";
  public static final String DONE = "done";
  public static final String CANCEL = "cancel";
  public static final String FILL_HORIZONTAL = "fillHorizontal";
  public static final String FILL_VERTICAL = "fillVertical";
  /**
   * Also used as the resource key for the preview button's tooltip, and skipped when enabling
   * buttons for a selection.
   */
  public static final String RUN_WIDGET = "gbRunWidget";
  /**
   * `syncUndoRedoButtons` looks these two up as the literals "gbUndo" and "gbRedo", so the values
   * must stay equal to those strings.
   */
  public static final String REDO_OPERATION = "gbRedo";
  public static final String UNDO_OPERATION = "gbUndo";

  private JToggleButton panBordersSwitcher;

  /**
   * When true, `buttonsEnabledForElements` returns without touching any button.
   */
  private boolean blocked;
  private final GUIBuilder guiBuilder;
  private JToggleButton horizontalFillSwitcher;
  private JToggleButton verticalFillSwitcher;
  private JButton previewButton;
  /**
   * Snapshot of each child's enabled state, taken when the toolbar is disabled and consumed when
   * it is enabled again.
   */
  private final HashMap<Component, Boolean> mapComponentEnabled = new HashMap<Component, Boolean>();
  /**
   * Previewer that is currently running, or null when no preview is active.
   */
  private WidgetEngine templatePreviewer;

  /**
   * Builds every child right away, so `guiBuilder` must already be able to answer `isConfirmMode`.
   */
  public GBToolBar(GUIBuilder guiBuilder)
  {
    this.guiBuilder = guiBuilder;

    initView();
  }

  private void initView()
  {
    setFloatable(false);
    setFocusable(false);

    JComponent db;
    // Confirm mode shows Done and Cancel with text. Otherwise New and Open appear as icons only,
    // and Save appears with text in both modes.
    if (guiBuilder.isConfirmMode())
    {
      db = createButton("gb_done", Cres.get().getString("done"), DONE, APPLICATION_CONTROL_BUTTON_GROUP, true);
      add(db);

      db = createButton("gb_cancel", Cres.get().getString("cancel"), CANCEL, APPLICATION_CONTROL_BUTTON_GROUP, true);
      add(db);
    }
    else
    {
      add(createButton("gb_new_template", Pres.get().getString("gbNewTemplate"), NEW_TEMPLATE, APPLICATION_CONTROL_BUTTON_GROUP, false));
      add(createButton("gb_open_template", Pres.get().getString("gbOpenTemplate"), OPEN_TEMPLATE, APPLICATION_CONTROL_BUTTON_GROUP, false));
    }

    add(createButton("gb_save_template", Cres.get().getString("save"), SAVE_TEMPLATE, APPLICATION_CONTROL_BUTTON_GROUP, true));

    addSeparator();

    panBordersSwitcher = new JToggleButton(ResourceManager.getImageIcon("gb_toggle_borders"), true);
    panBordersSwitcher.setToolTipText(Pres.get().getString("gbToggleDecorations"));
    // The toggle starts unselected, so decorated mode stays off until the user presses it.
    panBordersSwitcher.setSelected(false);
    panBordersSwitcher.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        // Saves are suspended while the viewer switches decoration mode, so that change is not
        // recorded as a template edit. They are resumed through `invokeLater`, so any events
        // already queued by the switch run first while saves are still off.
        guiBuilder.getTemplateChangesManager().setStopSaves(true);
        guiBuilder.getViewer().setDecoratedMode(panBordersSwitcher.isSelected());
        SwingUtilities.invokeLater(new Runnable()
        {
          @Override
          public void run()
          {
            guiBuilder.getTemplateChangesManager().setStopSaves(false);
          }
        });
      }
    });
    add(panBordersSwitcher);

    addSeparator();

    add(createButton("gb_undo", Pres.get().getString("gbUndo"), UNDO_OPERATION, APPLICATION_CONTROL_BUTTON_GROUP, false));
    add(createButton("gb_redo", Pres.get().getString("gbRedo"), REDO_OPERATION, APPLICATION_CONTROL_BUTTON_GROUP, false));

    addSeparator();

    // `createButton` files this button under `RUN_WIDGET`. Its click action is then replaced so
    // that it starts or stops the preview instead of going through `runFunction`.
    previewButton = createButton("gb_run", Pres.get().getString(RUN_WIDGET), RUN_WIDGET, APPLICATION_CONTROL_BUTTON_GROUP, false);
    makePreviewButtonToRunWidget();
    add(previewButton);

    addSeparator();

    // Fill control

    horizontalFillSwitcher = new JToggleButton(ResourceManager.getImageIcon("gb_fill_horizontal"), false);
    // The fill toggles are built by hand rather than by `createButton`, so they are registered in
    // both maps here. Swing flips a toggle's selection before firing its action, so `setFill` sees
    // the new state.
    horizontalFillSwitcher.setToolTipText(Cres.get().getString("fill") + " - " + Cres.get().getString("wHorizontal"));
    buttons.put(FILL_HORIZONTAL, horizontalFillSwitcher);
    buttonGroups.put(FILL_HORIZONTAL, EDIT_CONSTRAINTS_BUTTON_GROUP);
    horizontalFillSwitcher.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        runFunction(FILL_HORIZONTAL, guiBuilder.getWorkPane().getSelectedNodes());
      }
    });
    add(horizontalFillSwitcher);

    verticalFillSwitcher = new JToggleButton(ResourceManager.getImageIcon("gb_fill_vertical"), false);
    verticalFillSwitcher.setToolTipText(Cres.get().getString("fill") + " - " + Cres.get().getString("wVertical"));
    buttons.put(FILL_VERTICAL, verticalFillSwitcher);
    buttonGroups.put(FILL_VERTICAL, EDIT_CONSTRAINTS_BUTTON_GROUP);
    verticalFillSwitcher.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        runFunction(FILL_VERTICAL, guiBuilder.getWorkPane().getSelectedNodes());
      }
    });
    add(verticalFillSwitcher);

    addSeparator();

    // Anchor control
    add(createButton("gb_anchor_center", Pres.get().getString("gbSetAnchor") + WidgetConstants.ANCHOR_CENTER_TITLE, "center", GBToolBar.EDIT_CONSTRAINTS_BUTTON_GROUP, false));
    add(createButton("gb_anchor_n", Pres.get().getString("gbSetAnchor") + WidgetConstants.ANCHOR_NORTH_TITLE, "north", GBToolBar.EDIT_CONSTRAINTS_BUTTON_GROUP, false));
    add(createButton("gb_anchor_e", Pres.get().getString("gbSetAnchor") + WidgetConstants.ANCHOR_EAST_TITLE, "east", GBToolBar.EDIT_CONSTRAINTS_BUTTON_GROUP, false));
    add(createButton("gb_anchor_s", Pres.get().getString("gbSetAnchor") + WidgetConstants.ANCHOR_SOUTH_TITLE, "south", GBToolBar.EDIT_CONSTRAINTS_BUTTON_GROUP, false));
    add(createButton("gb_anchor_w", Pres.get().getString("gbSetAnchor") + WidgetConstants.ANCHOR_WEST_TITLE, "west", GBToolBar.EDIT_CONSTRAINTS_BUTTON_GROUP, false));
    add(createButton("gb_anchor_nw", Pres.get().getString("gbSetAnchor") + WidgetConstants.ANCHOR_NORTHWEST_TITLE, "northWest", GBToolBar.EDIT_CONSTRAINTS_BUTTON_GROUP, false));
    add(createButton("gb_anchor_ne", Pres.get().getString("gbSetAnchor") + WidgetConstants.ANCHOR_NORTHEAST_TITLE, "northEast", GBToolBar.EDIT_CONSTRAINTS_BUTTON_GROUP, false));
    add(createButton("gb_anchor_se", Pres.get().getString("gbSetAnchor") + WidgetConstants.ANCHOR_SOUTHEAST_TITLE, "southEast", GBToolBar.EDIT_CONSTRAINTS_BUTTON_GROUP, false));
    add(createButton("gb_anchor_sw", Pres.get().getString("gbSetAnchor") + WidgetConstants.ANCHOR_SOUTHWEST_TITLE, "southWest", GBToolBar.EDIT_CONSTRAINTS_BUTTON_GROUP, false));

    addSeparator();

    // Align and size control

    add(createButton("gb_align_top", Pres.get().getString("gbAlignTop"), "alignTop", EDIT_ALIGN_BUTTON_GROUP, false));
    add(createButton("gb_align_bottom", Pres.get().getString("gbAlignBottom"), "alignBottom", EDIT_ALIGN_BUTTON_GROUP, false));
    add(createButton("gb_align_left", Pres.get().getString("gbAlignLeft"), "alignLeft", EDIT_ALIGN_BUTTON_GROUP, false));
    add(createButton("gb_align_right", Pres.get().getString("gbAlignRight"), "alignRight", EDIT_ALIGN_BUTTON_GROUP, false));
    add(createButton("gb_align_horizontal_axis", Pres.get().getString("gbAlignHAxis"), "alignHAxis", EDIT_ALIGN_BUTTON_GROUP, false));
    add(createButton("gb_align_vertical_axis", Pres.get().getString("gbAlignVAxis"), "alignVAxis", EDIT_ALIGN_BUTTON_GROUP, false));
    add(createButton("gb_same_width_min", Pres.get().getString("gbMakeSameWidthMin"), "sameWidthMin", EDIT_SIZE_BUTTON_GROUP, false));
    add(createButton("gb_same_width_max", Pres.get().getString("gbMakeSameWidthMax"), "sameWidthMax", EDIT_SIZE_BUTTON_GROUP, false));
    add(createButton("gb_same_height_min", Pres.get().getString("gbMakeSameHeightMin"), "sameHeightMin", EDIT_SIZE_BUTTON_GROUP, false));
    add(createButton("gb_same_height_max", Pres.get().getString("gbMakeSameHeightMax"), "sameHeightMax", EDIT_SIZE_BUTTON_GROUP, false));

    addSeparator();

    // Spacing control
    add(createButton("gb_h_spacing_equal_between_centers", Pres.get().getString("gbMakeHSpacingEqualsBetweenCenters"), "hSpacingEqualsBetweenCenters", EDIT_SPACING_BUTTON_GROUP, false));
    add(createButton("gb_h_spacing_equal_between_bounds", Pres.get().getString("gbMakeHSpacingEqualsBetweenBounds"), "hSpacingEqualsBetweenBounds", EDIT_SPACING_BUTTON_GROUP, false));

    add(createButton("gb_v_spacing_equal_between_centers", Pres.get().getString("gbMakeVSpacingEqualsBetweenCenters"), "vSpacingEqualsBetweenCenters", EDIT_SPACING_BUTTON_GROUP, false));
    add(createButton("gb_v_spacing_equal_between_bounds", Pres.get().getString("gbMakeVSpacingEqualsBetweenBounds"), "vSpacingEqualsBetweenBounds", EDIT_SPACING_BUTTON_GROUP, false));

    // Runs last so it covers every button and separator, keeping keyboard focus off the toolbar.
    for (Component c : getComponents())
    {
      c.setFocusable(false);
    }
  }

  /**
   * Starts every button except preview as enabled. A constraints-group button is disabled if any
   * selected node has no component context or no "gridx" variable, and an empty selection leaves
   * them all enabled. The sync calls at the end then override this result for the align, size,
   * spacing and undo/redo buttons, so they must stay after the loop.
   */
  public void buttonsEnabledForElements(Set<TemplateResourceNode> nodes)
  {
    if (isBlocked())
    {
      return;
    }
    
    Set<String> bNodes = buttons.keySet();

    for (String bName : bNodes)
    {
      if (RUN_WIDGET.equals(bName))
      {
        continue;
      }

      boolean enabled = true;

      for (TemplateResourceNode node : nodes)
      {
        WComponentContext ctx = guiBuilder.getViewer().getComponentContextByName(node.getResource().getID());

        // Checking the group inside the node loop means only constraints-group buttons are turned
        // off here.
        if (buttonGroups.get(bName) == EDIT_CONSTRAINTS_BUTTON_GROUP)
        {
          if (ctx == null || ctx.getVariableDefinition("gridx") == null)
          {
            enabled = false;
            break;
          }
        }
      }

      // The fill toggle selection is synced only while the toggles are usable. This runs once for
      // each of the two fill names.
      if ((bName.equals(FILL_HORIZONTAL) || bName.equals(FILL_VERTICAL)) && enabled)
      {
        syncFillButtons(nodes);
      }

      buttons.get(bName).setEnabled(enabled);
    }

    syncAlignSizeButtons(nodes);
    syncUndoRedoButtons();
    syncSpacingButtons(nodes);
  }

  /**
   * Spacing is enabled only when all of these hold: at least three nodes, all sharing the same
   * parent resource, a non-null parent, no node with id "buttonGroups", no headless component, no
   * component with key "buttonGroup", and an absolutely laid-out parent. For example, three labels
   * in one absolute panel enable it, but two labels, or three spread over two panels, do not.
   */
  private void syncSpacingButtons(Set<TemplateResourceNode> nodes)
  {
    int cnt = nodes.size();
    boolean enabled = cnt >= 3;

    TemplateResource parentOld = null;
    for (TemplateResourceNode nextNode : nodes)
    {
      WComponent component = WidgetUtils.getComponentByName(guiBuilder.getWidget(), nextNode.getResource().getID());

      TemplateResource parentCurrent = nextNode.getResource().getParent();
      // Parents are compared by reference, not with `equals`.
      if (parentOld != null && parentOld != parentCurrent)
      {
        enabled = false;
        break;
      }
      parentOld = parentCurrent;
      if (parentCurrent == null || nextNode.getResource().getID().equals("buttonGroups") || component.isHeadless() || component.getKey().equals("buttonGroup"))
      {
        enabled = false;
        break;
      }
      // The parent resource is assumed to resolve to a `WContainer`.
      WContainer container = (WContainer) WidgetUtils.getComponentByName(guiBuilder.getWidget(), parentCurrent.getID());
      if (container.getLayout() != WContainer.LAYOUT_ABSOLUTE)
      {
        enabled = false;
        break;
      }
    }

    for (String bName : buttons.keySet())
    {
      if (!bName.equals("hSpacingEqualsBetweenCenters") && !bName.equals("hSpacingEqualsBetweenBounds") && !bName.equals("vSpacingEqualsBetweenCenters") && !bName.equals("vSpacingEqualsBetweenBounds"))
      {
        continue;
      }

      buttons.get(bName).setEnabled(enabled);
    }
  }

  /**
   * Needs at least two nodes. Align requires every parent to use absolute layout, though unlike
   * spacing the parents may differ. Width and height are cleared by a fill in non-grid,
   * non-absolute containers, and each also needs the rendered preferred sizes to differ. For
   * example, 80x25 and 100x25 in an absolute panel enable align and width but not height.
   */
  private void syncAlignSizeButtons(Set<TemplateResourceNode> nodes)
  {
    boolean align = true;
    boolean width = true;
    boolean height = true;
    boolean notEqualWidth = false;
    boolean notEqualHeight = false;

    if (nodes.size() >= 2)
    {
      // -1 marks that no size has been seen yet. Later nodes are compared with the first node's
      // preferred size.
      int commonWidth = -1;
      int commonHeight = -1;
      for (TemplateResourceNode nextNode : nodes)
      {
        WComponent component = WidgetUtils.getComponentByName(guiBuilder.getWidget(), nextNode.getResource().getID());

        TemplateResource par = nextNode.getResource().getParent();
        if (par == null || nextNode.getResource().getID().equals("buttonGroups") || component.isHeadless() || component.getKey().equals("buttonGroup"))
        {
          align = false;
          width = false;
          height = false;
          break;
        }
        WContainer container = (WContainer) WidgetUtils.getComponentByName(guiBuilder.getWidget(), par.getID());
        // Sizes come from the Swing component the editor renderer draws, not from the template.
        Dimension compSize = ((AbstractEditorRenderer) guiBuilder.getViewer().getComponentRenderer(component)).getRender().getPreferredSize();

        if (commonWidth == -1)
        {
          commonWidth = (int) compSize.getWidth();
        }
        else
        {
          notEqualWidth = notEqualWidth || (commonWidth != (int) compSize.getWidth());
        }
        if (commonHeight == -1)
        {
          commonHeight = (int) compSize.getHeight();
        }
        else
        {
          notEqualHeight = notEqualHeight || (commonHeight != (int) compSize.getHeight());
        }
        if (container.getLayout() != WContainer.LAYOUT_ABSOLUTE)
        {
          align = false;
          // Grid-layout children skip the fill check, so only the size comparison decides width
          // and height for them.
          if (container.getLayout() == WContainer.LAYOUT_GRID)
          {
            continue;
          }
          // Fill 2 (horizontal) blocks width equalizing, 3 (vertical) blocks height, and 1 blocks
          // both. This matches the values `setFill` writes.
          WGridConstraints cs = (WGridConstraints) container.getChildConstraints(component);
          if (cs.getFill() == 2)
          {
            width = false;
          }
          else if (cs.getFill() == 3)
          {
            height = false;
          }
          else if (cs.getFill() == 1)
          {
            width = false;
            height = false;
          }
        }

      }
    }
    else
    {
      align = false;
      width = false;
      height = false;
    }

    // A size button needs both: no blocking fill, and sizes that actually differ.
    width = width && notEqualWidth;
    height = height && notEqualHeight;

    // Spacing-group buttons are not touched here. `syncSpacingButtons` handles them.
    for (String bName : buttons.keySet())
    {
      if (buttonGroups.get(bName) == EDIT_ALIGN_BUTTON_GROUP)
      {
        buttons.get(bName).setEnabled(align);
      }
      else if (bName.equals("sameHeightMax") || bName.equals("sameHeightMin"))
      {
        buttons.get(bName).setEnabled(height);
      }
      else if (bName.equals("sameWidthMax") || bName.equals("sameWidthMin"))
      {
        buttons.get(bName).setEnabled(width);
      }
    }
  }

  /**
   * Selects the fill toggle buttons according to the fill of the given elements.
   */
  public void syncFillButtons(Set<TemplateResourceNode> ctxs)
  {
    // Each toggle is selected if any element fills in that direction: fill 1 marks both, 2
    // horizontal, 3 vertical, and any other value neither. Null or headless contexts are skipped,
    // and an empty set deselects both. For example, one element with fill 2 and one with fill 3
    // select both toggles.
    boolean vert = false;
    boolean horiz = false;
    for (TemplateResourceNode node : ctxs)
    {
      WComponentContext ctx = guiBuilder.getViewer().getComponentContextByName(node.getResource().getID());

      if (ctx == null || ctx.getComponent().isHeadless())
      {
        continue;
      }
      WContainer cont = WidgetUtils.getComponentParent(ctx.getComponent(), ctx.getWidget());
      WGridConstraints cs = (WGridConstraints) cont.getChildConstraints(ctx.getComponent());

      switch (cs.getFill())
      {
        case 1:
          horiz = true;
          vert = true;
          break;
        case 2:
          horiz = true;
          break;
        case 3:
          vert = true;
          break;
      }
    }
    horizontalFillSwitcher.setSelected(horiz);
    verticalFillSwitcher.setSelected(vert);
  }

  public void syncUndoRedoButtons()
  {
    // With no changes manager the buttons keep their current state. Otherwise each tooltip shows
    // the description of the step that would be undone or redone.
    if (guiBuilder.getTemplateChangesManager() != null)
    {
      buttons.get("gbUndo").setEnabled(guiBuilder.getTemplateChangesManager().canUndo());
      buttons.get("gbUndo").setToolTipText(guiBuilder.getTemplateChangesManager().getUndoDescription());
      buttons.get("gbRedo").setEnabled(guiBuilder.getTemplateChangesManager().canRedo());
      buttons.get("gbRedo").setToolTipText(guiBuilder.getTemplateChangesManager().getRedoDescription());
    }
  }

  /**
   * Registers the button under `fName`, replacing any earlier entry with the same name. The
   * selection is read from the work pane at click time, not when the button is created.
   */
  public JButton createButton(String icon, String descr, final String fName, Integer buttonGroup, boolean withText)
  {
    final JButton but = new JButton();

    Action act = new AbstractAction()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        if (but.isEnabled())
        {
          runFunction(fName, guiBuilder.getWorkPane().getSelectedNodes());
        }
      }
    };

    but.setAction(act);
    // The icon is set after `setAction` because `setAction` reconfigures button properties from
    // the action, which carries no icon.
    but.setIcon(ResourceManager.getImageIcon(icon));

    if (withText)
    {
      but.setFont(but.getFont().deriveFont(Font.BOLD));
      but.setText(descr);
    }

    but.setToolTipText(descr);

    buttons.put(fName, but);
    buttonGroups.put(fName, buttonGroup);

    return but;
  }

  /**
   * Template and application functions return at once. Edit functions fall through to the anchor
   * lookup, which matches only the nine anchor names. Fill passes 2 for horizontal and 3 for
   * vertical, the same values the sync methods read.
   */
  private void runFunction(String fName, final Set<TemplateResourceNode> ctxs)
  {
    if (fName.equals(OPEN_TEMPLATE))
    {
      guiBuilder.openTemplateFromFile();
      return;
    }
    else if (fName.equals(NEW_TEMPLATE))
    {
      guiBuilder.newTemplate();
      return;
    }
    else if (fName.equals(SAVE_TEMPLATE))
    {
      guiBuilder.callSaveTemplate();
      return;
    }
    else if (fName.equals(DONE))
    {
      // `done` runs on a background thread through the builder's worker manager, not on the event
      // thread. `doInBackground` always returns null.
      guiBuilder.getWorkerManager().addWorker(new SwingWorker<Exception, Object>()
      {
        @Override
        protected Exception doInBackground() throws Exception
        {
          guiBuilder.done();

          return null;
        }
      });
      return;
    }
    else if (fName.equals(CANCEL))
    {
      guiBuilder.cancel();
      return;
    }
    else if (fName.equals(FILL_HORIZONTAL))
    {
      setFill(ctxs, 2);
    }
    else if (fName.equals(FILL_VERTICAL))
    {
      setFill(ctxs, 3);
    }
    else if (fName.equals(UNDO_OPERATION))
    {
      guiBuilder.getTemplateChangesManager().undo();
    }
    else if (fName.equals(REDO_OPERATION))
    {
      guiBuilder.getTemplateChangesManager().redo();
    }
    else if (fName.equals("alignTop"))
    {
      guiBuilder.getViewer().editAlign("alignTop");
    }
    else if (fName.equals("alignBottom"))
    {
      guiBuilder.getViewer().editAlign("alignBottom");
    }
    else if (fName.equals("alignRight"))
    {
      guiBuilder.getViewer().editAlign("alignRight");
    }
    else if (fName.equals("alignLeft"))
    {
      guiBuilder.getViewer().editAlign("alignLeft");
    }
    else if (fName.equals("alignHAxis"))
    {
      guiBuilder.getViewer().editAlign("alignHAxis");
    }
    else if (fName.equals("alignVAxis"))
    {
      guiBuilder.getViewer().editAlign("alignVAxis");
    }
    else if (fName.equals("sameHeightMax"))
    {
      guiBuilder.getViewer().equalizeSizes("sameHeightMax");
    }
    else if (fName.equals("sameHeightMin"))
    {
      guiBuilder.getViewer().equalizeSizes("sameHeightMin");
    }
    else if (fName.equals("sameWidthMax"))
    {
      guiBuilder.getViewer().equalizeSizes("sameWidthMax");
    }
    else if (fName.equals("sameWidthMin"))
    {
      guiBuilder.getViewer().equalizeSizes("sameWidthMin");
    }
    else if (fName.equals("hSpacingEqualsBetweenCenters") || fName.equals("vSpacingEqualsBetweenCenters") || fName.equals("hSpacingEqualsBetweenBounds") || fName.equals("vSpacingEqualsBetweenBounds"))
    {
      guiBuilder.getViewer().makeSpacing(fName);
    }

    // Only the nine anchor button names set a value; every other name leaves it null and nothing
    // more happens.
    Integer anchor = null;
    if (fName.equals("center"))
    {
      anchor = 10;
    }
    else if (fName.equals("northEast"))
    {
      anchor = 12;
    }
    else if (fName.equals("northWest"))
    {
      anchor = 18;
    }
    else if (fName.equals("southEast"))
    {
      anchor = 14;
    }
    else if (fName.equals("southWest"))
    {
      anchor = 16;
    }
    else if (fName.equals("east"))
    {
      anchor = 13;
    }
    else if (fName.equals("west"))
    {
      anchor = 17;
    }
    else if (fName.equals("south"))
    {
      anchor = 15;
    }
    else if (fName.equals("north"))
    {
      anchor = 11;
    }

    if (anchor != null)
    {
      final Integer finalAnchor = anchor;
      // Wrapping the loop in one `Change` makes the anchor change on all selected elements a
      // single undo step, described by the returned message. Null contexts are ignored inside
      // `setElementAnchor`.
      guiBuilder.getTemplateChangesManager().doSingleChange(new Change()
      {
        @Override
        public String invoke()
        {
          for (TemplateResourceNode node : ctxs)
          {
            WComponentContext ctx = guiBuilder.getViewer().getComponentContextByName(node.getResource().getID());
            setElementAnchor(ctx, finalAnchor);
          }
          return MessageFormat.format(Pres.get().getString("gbChangeProperty"), "anchor", StringUtils.print(ctxs));
        }
      });
    }

  }

  /**
   * Swaps the click action rather than adding a listener, so only the run behaviour is active. The
   * icon is set again after `setAction` for the same reason as in `createButton`.
   */
  void makePreviewButtonToRunWidget()
  {
    previewButton.setAction(new AbstractAction()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        runPreview();
      }
    });
    previewButton.setIcon(ResourceManager.getImageIcon("gb_run"));
  }

  /**
   * Counterpart of the run setup: clicking now stops the preview, and the icon shows stop.
   */
  void makePreviewButtonToStopWidget()
  {
    previewButton.setAction(new AbstractAction()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        stopPreview();
      }
    });
    previewButton.setIcon(ResourceManager.getImageIcon("gb_stop"));
  }

  /**
   * Does nothing when no preview is running. Clearing the field lets the next run start fresh.
   */
  public void stopPreview()
  {
    if (templatePreviewer != null)
    {
      templatePreviewer.stop();
      templatePreviewer = null;
    }
  }

  /**
   * Any running preview is stopped first, so at most one previewer is held. Any exception from
   * building or starting it is shown to the user instead of being thrown.
   */
  public void runPreview() 
  {
    if (templatePreviewer != null)
    {
      templatePreviewer.stop();
    }
    try 
    {
      // The anonymous subclass hands the previewer this builder through `getGuiBuilder`, and the
      // toolbar itself is passed to it.
      templatePreviewer = new WidgetPreviewer(this, guiBuilder.getTitle(), guiBuilder.getUniqueScriptPrefix())
      {
        @Override
        public GUIBuilder getGuiBuilder()
        {
          return guiBuilder;
        }
      };
      templatePreviewer.start();
    }
    catch (Exception ex)
    {
      guiBuilder.showErrorToClient(null, Res.get().getString("wWidgetStartFailed"), ex);
    }
  }

  /**
   * Works in two passes: the first computes each element's new fill table without writing
   * anything, and the second writes them all, followed by one changes step. Saves are suspended so
   * the individual writes are not recorded separately. The finally block resumes saves even if a
   * read fails.
   */
  private void setFill(Set<TemplateResourceNode> nodes, int type)
  {
    guiBuilder.getTemplateChangesManager().setStopSaves(true);
    try
    {
      VariableDefinition vd = null;
      Map<WComponentContext, DataTable> values = new HashMap<WComponentContext, DataTable>();
      for (TemplateResourceNode node : nodes)
      {
        WComponentContext ctx = guiBuilder.getViewer().getComponentContextByName(node.getResource().getID());

        if (ctx == null)
        {
          continue;
        }

        // `vd` ends up holding the definition of the last non-null context, and its name is reused
        // for every write in the second pass.
        vd = ctx.getVariableDefinition("fill");
        DataTable dt;
        try
        {
          dt = ctx.getVariable(vd.getName());
        }
        catch (ContextException ex)
        {
          // A read failure aborts the whole operation before any element is written.
          throw new IllegalStateException("Failed to get component " + ctx.getName() + " variable '" + vd.getName() + "' value: " + ex.getMessage(), ex);
        }

        WContainer cont = WidgetUtils.getComponentParent(ctx.getComponent(), ctx.getWidget());
        WGridConstraints cs = (WGridConstraints) cont.getChildConstraints(ctx.getComponent());

        // Vertical toggle on: fill 3 or 1 stays, 2 becomes 1, and anything else becomes 3. Off: 1
        // becomes 2, 3 becomes 0, and anything else stays. For example, a horizontally filled
        // element (2) becomes 1 when vertical is switched on.
        if (type == 3)
        {
          if (verticalFillSwitcher.isSelected())
          {
            if (cs.getFill() == 3 || cs.getFill() == 1)
            {
              values.put(ctx, dt);
              continue;
            }
            if (cs.getFill() == 2)
            {
              dt.getRecord(0).setValue("fill", 1);
            }
            else
            {
              dt.getRecord(0).setValue("fill", 3);
            }
          }
          else
          {
            if (cs.getFill() != 3 && cs.getFill() != 1)
            {
              values.put(ctx, dt);
              continue;
            }
            if (cs.getFill() == 1)
            {
              dt.getRecord(0).setValue("fill", 2);
            }
            else
            {
              dt.getRecord(0).setValue("fill", 0);
            }
          }
        }
        else
        {
          // Mirror of the vertical rules. Toggle on: 2 or 1 stays, 3 becomes 1, and anything else
          // becomes 2. Off: 1 becomes 3, 2 becomes 0, and anything else stays.
          if (horizontalFillSwitcher.isSelected())
          {
            if (cs.getFill() == 2 || cs.getFill() == 1)
            {
              values.put(ctx, dt);
              continue;
            }
            if (cs.getFill() == 3)
            {
              dt.getRecord(0).setValue("fill", 1);
            }
            else
            {
              dt.getRecord(0).setValue("fill", 2);
            }
          }
          else
          {
            if (cs.getFill() != 2 && cs.getFill() != 1)
            {
              values.put(ctx, dt);
              continue;
            }
            if (cs.getFill() == 1)
            {
              dt.getRecord(0).setValue("fill", 3);
            }
            else
            {
              dt.getRecord(0).setValue("fill", 0);
            }
          }
        }
        // Unchanged elements are also stored, so the second pass writes a table for every node.
        values.put(ctx, dt);
      }

      try
      {
        for (TemplateResourceNode node : nodes)
        {
          WComponentContext ctx = guiBuilder.getViewer().getComponentContextByName(node.getResource().getID());

          ctx.setVariable(vd.getName(), values.get(ctx));
        }

        // Saves are resumed before `addChangesStep`, so the step is taken with saving active.
        guiBuilder.getTemplateChangesManager().setStopSaves(false);

        String mess = MessageFormat.format(Pres.get().getString("gbChangeProperty"), "fill", StringUtils.print(nodes));
        guiBuilder.getTemplateChangesManager().addChangesStep(mess);

      }
      catch (ContextException ex)
      {
        // A write failure is reported to the user and no changes step is added.
        guiBuilder.showErrorToClient(null, Pres.get().getString("gbFailedSetFill"), ex);
      }
    }
    finally
    {
      guiBuilder.getTemplateChangesManager().setStopSaves(false);
    }
  }

  /**
   * Reads the anchor table, sets "anchor" in its first record and writes the table back. A failure
   * is shown for this element only, and the caller's loop goes on to the rest.
   */
  private void setElementAnchor(WComponentContext ctx, int value)
  {
    if (ctx == null)
    {
      return;
    }

    VariableDefinition vd = ctx.getVariableDefinition("anchor");

    try
    {
      DataTable dt = ctx.getVariable(vd.getName());

      dt.getRecord(0).setValue("anchor", value);

      ctx.setVariable(vd.getName(), dt);
    }
    catch (ContextException ex)
    {
      guiBuilder.showErrorToClient(null, Pres.get().getString("gbFailedSetAnchor"), ex);
    }
  }

  public boolean isBlocked()
  {
    return blocked;
  }
  
  public void setBlocked(boolean blocked)
  {
    this.blocked = blocked;
  }

  /**
   * Disabling records each child's enabled state and then turns it off. Enabling restores the
   * recorded state, enables children that were not recorded, and clears the record. Calls should
   * alternate, because a second disable overwrites the record with false for every child.
   */
  @Override
  public void setEnabled(boolean enabled)
  {
    if (enabled)
    {
      for (int i = 0; i < getComponentCount(); i++)
      {
        Component key = getComponent(i);
        if (mapComponentEnabled.containsKey(key))
          key.setEnabled(mapComponentEnabled.get(key));
        else
          key.setEnabled(true);
      }
      mapComponentEnabled.clear();
    }
    else
    {
      for (int i = 0; i < getComponentCount(); i++)
      {
        Component key = getComponent(i);
        mapComponentEnabled.put(key, key.isEnabled());
        key.setEnabled(false);
      }
    }
    super.setEnabled(enabled);
  }

  public GUIBuilder getGuiBuilder()
  {
    return guiBuilder;
  }
}
