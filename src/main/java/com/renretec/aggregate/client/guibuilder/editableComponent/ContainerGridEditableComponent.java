/*
 * Edits a container laid out as a grid in the GUI builder, and keeps every empty cell filled with
 * a filler panel so that cells can be seen and can receive drag-and-drop. The fillers map holds
 * each filler's 1x1 constraints apart from the container model, while gridCols and gridRows track
 * the grid size; child constraints are always read from the WContainer. Placing a child grows the
 * grid to fit it, checks it for overlap with other children and swaps the fillers under it for its
 * panel. Removing or displacing a child puts fillers back in its cells. Inserting rows or columns,
 * or removing ones made only of fillers, shifts children through the container model, and the
 * filler transfer handler turns drops on empty cells into placement suggestions.
 */
package com.renretec.aggregate.client.guibuilder.editableComponent;

import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.client.guibuilder.Change;
import com.renretec.aggregate.client.guibuilder.ComponentTransferHelper;
import com.renretec.aggregate.client.guibuilder.DNDVariantsSuggestor;
import com.renretec.aggregate.client.guibuilder.GUIBuilder;
import com.renretec.aggregate.client.guibuilder.GridContainerCellTransferHandler;
import com.renretec.aggregate.client.guibuilder.renderers.AbstractEditorRenderer;
import com.renretec.aggregate.client.guibuilder.renderers.EditorRendererSupport;
import com.renretec.aggregate.client.guibuilder.renderers.MovableComponentTransferHandler;
import com.renretec.aggregate.client.guibuilder.renderers.PanelWithPaintHelper;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WConstraints;
import com.renretec.aggregate.common.widget.WEmptyComponent;
import com.renretec.aggregate.common.widget.WGridConstraints;
import com.renretec.aggregate.common.widget.WidgetUtils;
import com.renretec.aggregate.common.widget.component.WAbstractComponent;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.component.WContainer;
import com.renretec.aggregate.common.widget.context.WAbstractContext;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.context.WContainerContext;
import com.renretec.aggregate.common.widget.runtime.renderers.AbstractSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.util.WidgetComponentRendererUtilities;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.beans.PropertyChangeEvent;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.TransferHandler;
import javax.swing.border.BevelBorder;

/**
 * A cell counts as free when fillers holds a filler at its coordinates. Fillers are always one
 * cell wide and high, so a filler is identified by its gridx and gridy alone.
 */
public class ContainerGridEditableComponent extends AbstractContainerEditableComponent {
  /**
   * getFreeCellConstraints compares getDefaultResizeDirection against VERTICAL_RESIZING_DIRECTION
   * to choose between adding a row and adding a column when no cell is free.
   */
  public static boolean VERTICAL_RESIZING_DIRECTION = false;
  public static boolean HORIZONTAL_RESIZING_DIRECTION = true;
  /**
   * Direction codes understood by addCells; any other value adds nothing.
   */
  public static final int RIGHT = 1;
  public static final int BOTTOM = 2;
  /**
   * Side in pixels of a filler in decorated (editing) mode; when decorations are removed, fillers
   * shrink to zero.
   */
  public static final int CELL_MINIMAL_SIZE = 40;
  /**
   * Maps each filler context to its cell constraints. These are not stored in the container model,
   * so addComponentRepresentation and the drop-suggestion title read them from here.
   */
  private final Map<CellFillerComponentContext, WGridConstraints> fillers = new HashMap<CellFillerComponentContext, WGridConstraints>();
  /**
   * Grid size in cells. It starts at 1x1 with one stretching filler, grows through
   * increaseGridCols/increaseGridRows, and shrinks only in removeCols/removeRows.
   */
  private int gridCols = 1;
  private int gridRows = 1;
  /**
   * One handler shared by every filler panel of this container.
   */
  private final CellFillerTransferHandler cfTransferHandler;

  /**
   * Gives every filler its bevel border and 40x40 size. Each filler's renderer is fetched from the
   * GUI builder by context, and its support is the CellFillerComponentRendererSupport set when the
   * filler was made.
   */
  public void decorateCellFillers() {
    for (CellFillerComponentContext filler : fillers.keySet()) {
      AbstractEditorRenderer<WAbstractComponent, WAbstractContext<WComponentContext, WAbstractComponent>, EditableComponent, JComponent> fr = (AbstractEditorRenderer<WAbstractComponent, WAbstractContext<WComponentContext, WAbstractComponent>, EditableComponent, JComponent>) getGuiBuilder().getComponentRenderer(filler);
      ((EditorRendererSupport) fr.getRendererSupport()).addEditorModeDecorations();
    }
  }

  /**
   * Reverse of decorateCellFillers: fillers become transparent, borderless and zero-sized, so
   * empty cells collapse.
   */
  public void undecorateCellFillers() {
    for (CellFillerComponentContext filler : fillers.keySet()) {
      AbstractEditorRenderer<WAbstractComponent, WAbstractContext<WComponentContext, WAbstractComponent>, EditableComponent, JComponent> fr = (AbstractEditorRenderer<WAbstractComponent, WAbstractContext<WComponentContext, WAbstractComponent>, EditableComponent, JComponent>) getGuiBuilder().getComponentRenderer(filler);
      ((EditorRendererSupport) fr.getRendererSupport()).removeEditorModeDecorations();
    }
  }

  public ContainerGridEditableComponent(GUIBuilder guiBuilder, WContainerContext containerComp) {
    super(guiBuilder, containerComp);
    // cfTransferHandler is assigned before initView builds the first filler, so
    // getCellFillerTransferHandler already has a value for any filler panel.
    cfTransferHandler = new CellFillerTransferHandler(guiBuilder);
    initView();
  }

  @Override
  public void initView() {
    // Builds a 1x1 grid: a new core panel and one filler at (0,0) whose weight 1 lets the lone
    // cell take all the space. removeEmptyColsRows also calls this to rebuild the grid after every
    // row and column was removed.
    GridBagLayout gbLayout = new GridBagLayout();
    setLayout(gbLayout);
    corePanel = createPanel(gbLayout);
    CellFillerComponentContext filler = new CellFillerComponentContext(getContainerContext());
    WGridConstraints cs = createFillerConstraints(0, 0, true);
    // The renderer must be registered with the viewer before addComponentRepresentation runs,
    // because that method gets the filler's panel from the viewer and adds nothing when there is
    // none.
    getGuiBuilder().getViewer().setComponentContextRenderer(new CellFillerComponentRenderer(filler, getGuiBuilder()), filler);
    fillers.put(filler, cs);
    addComponentRepresentation(filler);
    reinitCoreComponent();
  }

  private WContainerContext<WComponentContext, WContainer> getContainerContext() {
    return (WContainerContext) getComponentContext();
  }

  private CellFillerTransferHandler getCellFillerTransferHandler() {
    return cfTransferHandler;
  }

  /**
   * Простой helper метод, просто создает и возвращает GBConstraints с нужными параметрами, которыми мы должны
   * пользоваться почти всегда
   */
  private WGridConstraints createFillerConstraints(int x, int y, boolean singleCell) {
    WGridConstraints c = new WGridConstraints();
    c.setGridheight(1);
    c.setGridwidth(1);
    c.setFill(1);
    c.setGridx(x);
    c.setGridy(y);
    // The only call with singleCell true is the first filler in initView. Later fillers get zero
    // weight, so extra space in the GridBagLayout is not given to columns or rows that exist only
    // because of empty cells.
    if (singleCell) {
      c.setWeightx(1);
      c.setWeighty(1);
    } else {
      c.setWeightx(0.0);
      c.setWeighty(0.0);
    }
    return c;
  }

  /**
   * Возвращает направление, в котором расширяется грид, когда свободных клеток не осталось.
   */
  private boolean getDefaultResizeDirection() {
    // Returns the same field that getFreeCellConstraints compares against, which makes that method
    // add a row.
    return VERTICAL_RESIZING_DIRECTION;
  }

  /**
   * Увеличивает gridCols на единицу и заполняет новую колонку заполнителями. Предполагает, что gridRows не равно
   * нулю.
   */
  private void increaseGridCols() {
    // New fillers go in the new last column x = gridCols - 1, one per existing row, with zero
    // weight. For example, gridCols 2 and gridRows 3 become 3 columns with fillers at (2,0), (2,1)
    // and (2,2).
    gridCols++;
    for (int row = 0; row < gridRows; row++) {
      CellFillerComponentContext filler = new CellFillerComponentContext(getContainerContext());
      getGuiBuilder().getViewer().setComponentContextRenderer(new CellFillerComponentRenderer(filler, getGuiBuilder()), filler);
      WGridConstraints cs = createFillerConstraints(gridCols - 1, row, false);
      fillers.put(filler, cs);
      addComponentRepresentation(filler);
    }
  }

  /**
   * analogically
   */
  private void increaseGridRows() {
    // Rows work the same way: with 3 columns and 1 row, gridRows becomes 2 and fillers are made at
    // (0,1), (1,1) and (2,1).
    gridRows++;
    for (int col = 0; col < gridCols; col++) {
      CellFillerComponentContext filler = new CellFillerComponentContext(getContainerContext());
      getGuiBuilder().getViewer().setComponentContextRenderer(new CellFillerComponentRenderer(filler, getGuiBuilder()), filler);
      WGridConstraints cs = createFillerConstraints(col, gridRows - 1, false);
      fillers.put(filler, cs);
      addComponentRepresentation(filler);
    }
  }

  /**
   * Отладочный метод
   */
  public void reportCondition() {
    // Logs the grid size, the cell range of each child in corePanel and the cell of every filler;
    // children without constraints are skipped.
    Log.WIDGETS.info("Report about container: " + getComponentContext().toString());
    Log.WIDGETS.info("gridCols: " + gridCols);
    Log.WIDGETS.info("gridRows: " + gridRows);
    for (WComponentContext child : getContainedChildComponentContexts()) {
      WGridConstraints cs = (WGridConstraints) ((WContainer) getComponentContext().getComponent()).getChildConstraints(child.getComponent());
      if (cs == null) {
        continue;
      }
      Log.WIDGETS.info(child.getClass().getSimpleName() + " fillerContext: '" + child.getName() + "' constraints: " + "x: " + cs.getGridx() + " y: " + cs.getGridy() + " gridwidth: " + cs.getGridwidth() + " gridheight: " + cs.getGridheight());
    }
    for (CellFillerComponentContext filler : fillers.keySet()) {
      WGridConstraints cs = fillers.get(filler);
      Log.WIDGETS.info("Filler: constraints: " + "x: " + cs.getGridx() + " y: " + cs.getGridy() + " gridwidth: " + cs.getGridwidth() + " gridheight: " + cs.getGridheight());
    }
  }

  @Override
  public void placeSubComponent(WComponent comp) {
    // A child whose panel the viewer has not made yet is left unplaced.
    WComponentContext subContext = getGuiBuilder().getViewer().getComponentContextByName(comp.getName());
    if (getGuiBuilder().getViewer().getComponentRepresentation(subContext) == null) {
      return;
    }
    int neededCols = 1;
    int neededRows = 1;
    WGridConstraints cs = (WGridConstraints) ((WContainer) getComponentContext().getComponent()).getChildConstraints(subContext.getComponent());
    // The grid must reach the child's far edge. For example, gridx 2 with gridwidth 2 needs 4
    // columns, so a 3-column grid gets one more.
    neededCols = cs.getGridx() + cs.getGridwidth();
    neededRows = cs.getGridy() + cs.getGridheight();
    // Only children already in corePanel are checked. The overlap message names the cell at the
    // larger x and larger y of the two origins: an existing child at (1,0) and a new one at (0,2)
    // give (1,2).
    for (WComponentContext existChild : getContainedChildComponentContexts()) {
      WGridConstraints ecs = (WGridConstraints) ((WContainer) getComponentContext().getComponent()).getChildConstraints(existChild.getComponent());
      if (subContext.equals(existChild)) {
        continue;
      }
      if (WContainerContext.isInterference(ecs, cs)) {
        int ox = 0;
        int oy = 0;
        if (ecs.getGridx() >= cs.getGridx()) {
          ox = ecs.getGridx();
        } else {
          ox = cs.getGridx();
        }
        if (ecs.getGridy() >= cs.getGridy()) {
          oy = ecs.getGridy();
        } else {
          oy = cs.getGridy();
        }
        String error = MessageFormat.format(Res.get().getString("cannotOccupy"), subContext.getName(), ox, oy, existChild.getName());
        throw new IllegalStateException(error);
      }
    }
    // The grid grows before the fillers are removed, so fillers created in new cells under the
    // child are removed as well.
    if (gridCols < neededCols) {
      addCells(RIGHT, (neededCols - gridCols));
    }
    if (gridRows < neededRows) {
      addCells(BOTTOM, (neededRows - gridRows));
    }
    removeFillersByConstraints(cs);
    addComponentRepresentation(subContext);
    revalidate();
  }

  /**
   * Returns first free cell context
   */
  private CellFillerComponentContext getFreeFiller() {
    // HashMap key order is unspecified, so the result is some free cell, not necessarily the
    // top-left one. Null means the grid has no free cell.
    if (fillers.size() > 0) {
      return (CellFillerComponentContext) fillers.keySet().toArray()[0];
    } else {
      return null;
    }
  }

  /**
   * Returns constraints for a new component. Uses a free filler cell if there is one, otherwise enlarges the grid.
   */
  public WGridConstraints getFreeCellConstraints(String key) {
    // Only computes a placement; the chosen filler stays until the child is actually placed. With
    // no free filler, the grid first gains a row and the child goes to column 0 of it, so a full
    // 2x2 grid gives (0,2).
    WContainer container = (WContainer) getComponentContext().getComponent();
    WGridConstraints ccs;
    CellFillerComponentContext filler = getFreeFiller();
    int x, y;
    if (filler == null) {
      if (getDefaultResizeDirection() == VERTICAL_RESIZING_DIRECTION) {
        increaseGridRows();
        x = 0;
        y = gridRows - 1;
      } else {
        increaseGridCols();
        x = gridCols - 1;
        y = 0;
      }
    } else {
      WGridConstraints cs = fillers.get(filler);
      x = cs.getGridx();
      y = cs.getGridy();
    }
    // Span and other defaults come from WidgetUtils for the component key and the container's
    // layout; only gridx and gridy are overwritten.
    ccs = (WGridConstraints) WidgetUtils.getComponentDefaultConstraints(key, container.getLayout());
    ccs.setGridx(x);
    ccs.setGridy(y);
    return ccs;
  }

  /**
   * Adds count columns on the right or count rows at the bottom, one at a time, each with its own
   * fillers.
   */
  private void addCells(int where, int count) {
    if (where == RIGHT) {
      for (int i = 0; i < count; i++) {
        increaseGridCols();
      }
    } else if (where == BOTTOM) {
      for (int i = 0; i < count; i++) {
        increaseGridRows();
      }
    }
  }

  /**
   * Возвращает заполнитель, стоящий в клетке с данными координатами, или null, если его там нет
   */
  private CellFillerComponentContext getFillerInCell(int gridx, int gridy) {
    // Linear scan over all fillers. It matches on the origin only, which is enough because fillers
    // are 1x1.
    for (CellFillerComponentContext filler : fillers.keySet()) {
      WGridConstraints cs = fillers.get(filler);
      if (cs.getGridx() == gridx && cs.getGridy() == gridy) {
        return filler;
      }
    }
    return null;
  }


  /**
   * Removes element from corePanel and fills the cells it occupied with fillers
   */
  private void removeSubElement(WComponentContext subCon, WGridConstraints constrs) {
    // Only the Swing panel leaves corePanel; the container model is not changed here. Cells of
    // constrs that still hold a filler do not get a second one.
    JComponent comp = getGuiBuilder().getViewer().getComponentRepresentation(subCon);
    if (comp != null) {
      corePanel.remove(comp);
    }
    insertFillersByConstraints(constrs);
  }

  /**
   * Method will return true, if that element still is contained in corePanel, and false in other case. Mainly used,
   * when we need to know, if our component present in our corePanel or not.
   */
  public boolean isElementContained(WComponentContext cContext) {
    // Compares by identity with corePanel's components. A context without a representation yields
    // null, which matches no panel component.
    boolean present = false;
    JComponent representation = getGuiBuilder().getViewer().getComponentRepresentation(cContext);
    for (Component c : this.corePanel.getComponents()) {
      if (c == representation) {
        present = true;
        break;
      }
    }
    return present;
  }

  private void addComponentRepresentation(WComponentContext childContext) {
    // Fillers are told apart by the "empty" key of their component. They keep the filler transfer
    // handler from their renderer support and take constraints from fillers, while real children
    // get the builder's cell transfer handler and constraints from the container model.
    JComponent repr = getGuiBuilder().getViewer().getComponentRepresentation(childContext);
    if (repr == null) {
      return;
    }
    if (!childContext.getComponent().getKey().equals("empty")) {
      repr.setTransferHandler(getGuiBuilder().getContainerCellTransferHandler());
    }
    WContainer container = (WContainer) getComponentContext().getComponent();
    WGridConstraints wgcs;
    if (childContext.getComponent().getKey().equals("empty")) {
      wgcs = fillers.get(childContext);
    } else {
      wgcs = (WGridConstraints) container.getChildConstraints(childContext.getComponent());
    }
    // Whatever fill and insets the constraints carry, the panel cell is stretched both ways with
    // no insets.
    GridBagConstraints cs = com.renretec.aggregate.common.widget.runtime.util.WidgetComponentRendererUtilities.convertConstraintsToGridBag(wgcs);
    cs.fill = GridBagConstraints.BOTH;
    cs.insets = new Insets(0, 0, 0, 0);
    corePanel.add(repr, cs);
  }

  /**
   * Удаляет заданные строки: сдвигает компоненты, стоящие ниже, вверх и убирает лишние нижние строки.
   */
  private void removeRows(List<Integer> removedRows) {
    Map<WComponentContext, WGridConstraints> shiftedEls = new HashMap<WComponentContext, WGridConstraints>();
    WContainer container = (WContainer) getComponentContext().getComponent();
    if (removedRows.size() == 0) {
      return;
    }
    // removedRows must be ascending, as removeEmptyColsRows builds it. Only children starting
    // below the first removed row move.
    int startRow = removedRows.get(0);
    for (WComponentContext child : getContainedChildComponentContexts()) {
      WGridConstraints cs = ((WGridConstraints) container.getChildConstraints(child.getComponent())).clone();
      if (cs.getGridy() > startRow) {
        int shift = 0;
        // The shift is the number of removed rows at or above the child's row. With removed [1,
        // 3], a child at row 4 moves to row 2 and one at row 2 moves to row 1.
        for (int col : removedRows) {
          if (col > cs.getGridy()) {
            break;
          }
          shift++;
        }
        cs.setGridy(cs.getGridy() - shift);
        shiftedEls.put(child, cs);
      }
    }
    // Moved children are re-added in ascending order of new row, so a child lands only after
    // whichever child held its target row has moved up. temp is a copy because entries are removed
    // from shiftedEls inside the loop.
    for (int i = 0; i < gridRows; i++) {
      Map<WComponentContext, WGridConstraints> temp = new HashMap<WComponentContext, WGridConstraints>(shiftedEls);
      for (WComponentContext ctx : temp.keySet()) {
        if (shiftedEls.get(ctx).getGridy() == i) {
          container.remove(ctx.getComponent());
          container.add(ctx.getComponent(), shiftedEls.get(ctx));
          shiftedEls.remove(ctx);
        }
      }
    }
    // The last removedRows.size() rows then lose their fillers before gridRows drops. For example,
    // 5 rows with 2 removed clears rows 3 and 4.
    for (int row = gridRows - removedRows.size(); row < gridRows; row++) {
      for (int i = 0; i < gridCols; i++) {
        CellFillerComponentContext f = removeFillerInCell(i, row);
        if (f != null) {
          container.remove(f.getComponent());
        }
      }
    }
    gridRows -= removedRows.size();
  }

  /**
   * подобно removeRows
   */
  private void removeCols(List<Integer> removedCols) {
    // Same steps as removeRows on gridx and gridCols. removedCols must be ascending; children
    // right of the first removed column shift left by the number of removed columns at or left of
    // them, and the last removedCols.size() columns lose their fillers.
    WContainer container = (WContainer) getComponentContext().getComponent();
    Map<WComponentContext, WGridConstraints> shiftedEls = new HashMap<WComponentContext, WGridConstraints>();
    if (removedCols.size() == 0) {
      return;
    }
    int startCol = removedCols.get(0);
    for (WComponentContext child : getContainedChildComponentContexts()) {
      WGridConstraints cs = ((WGridConstraints) container.getChildConstraints(child.getComponent())).clone();
      if (cs.getGridx() > startCol) {
        int shift = 0;
        for (int col : removedCols) {
          if (col > cs.getGridx()) {
            break;
          }
          shift++;
        }
        cs.setGridx(cs.getGridx() - shift);
        shiftedEls.put(child, cs);
      }
    }
    for (int i = 0; i < gridCols; i++) {
      Map<WComponentContext, WGridConstraints> temp = new HashMap<WComponentContext, WGridConstraints>(shiftedEls);
      for (WComponentContext ctx : temp.keySet()) {
        if (shiftedEls.get(ctx).getGridx() == i) {
          container.remove(ctx.getComponent());
          container.add(ctx.getComponent(), shiftedEls.get(ctx));
          shiftedEls.remove(ctx);
        }
      }
    }
    for (int col = gridCols - removedCols.size(); col < gridCols; col++) {
      for (int j = 0; j < gridRows; j++) {
        CellFillerComponentContext f = removeFillerInCell(col, j);
        if (f != null) {
          container.remove(f.getComponent());
        }
      }
    }
    gridCols -= removedCols.size();
  }

  /**
   * Inserts columns and rows before the given positions and moves the affected components to their new places.
   */
  public void addColsRows(int cols, int beforeCol, int rows, int beforeRow) {
    WContainer container = (WContainer) getComponentContext().getComponent();
    // Columns are handled before rows and both share shiftedEls, so addRows builds on the new
    // column constraints of a child that moves both right and down.
    if (cols == 0 && rows == 0) {
      return;
    }
    Map<WComponentContext, WGridConstraints> shiftedEls = new HashMap<WComponentContext, WGridConstraints>();
    if (cols > 0) {
      addCols(beforeCol, cols, shiftedEls);
    }
    if (rows > 0) {
      addRows(beforeRow, rows, shiftedEls);
    }
    // Moved children are re-placed farthest first: largest bottom edge gridy+gridheight, ties
    // broken by largest right edge gridx+gridwidth. For example, ends (2,3) and (4,3) pick the
    // child ending at column 4.
    while (shiftedEls.size() > 0) {
      int maxX = 0;
      int maxY = 0;
      WComponentContext next = null;
      for (WComponentContext ctx : shiftedEls.keySet()) {
        WGridConstraints cs = shiftedEls.get(ctx);
        int x = cs.getGridx() + cs.getGridwidth();
        int y = cs.getGridy() + cs.getGridheight();
        if (maxY < y) {
          maxY = y;
          maxX = x;
          next = ctx;
        } else if (maxY == y) {
          if (maxX < x) {
            maxX = x;
            next = ctx;
          }
        }
      }
      // The container still holds the old constraints here. displaceSubComponent uses them to free
      // the old cells and give them fillers, and then the child is added with its new constraints.
      WGridConstraints cs = (WGridConstraints) container.getChildConstraints(next.getComponent());
      displaceSubComponent(next, cs);
      container.add(next.getComponent(), shiftedEls.get(next));
      shiftedEls.remove(next);
    }
  }

  /**
   * Computes new constraints for components shifted by adding count rows before beforeRow, and adds the rows
   */
  private void addRows(int beforeRow, int count, Map<WComponentContext, WGridConstraints> shiftedEls) {
    WContainer container = (WContainer) getComponentContext().getComponent();
    for (WComponentContext child : getContainedChildComponentContexts()) {
      // Constraints already computed by addCols are reused and changed in place; otherwise a clone
      // of the model constraints is used.
      WGridConstraints newC = shiftedEls.get(child);
      if (newC == null) {
        WGridConstraints cs = (WGridConstraints) container.getChildConstraints(child.getComponent());
        newC = cs.clone();
      }
      // Children starting at or after beforeRow move down by count. A child that starts above
      // beforeRow but reaches it is stretched instead: rows 1 to 3 with beforeRow 2 and count 1
      // keep gridy 1 and get height 4.
      if (newC.getGridy() >= beforeRow) {
        newC.setGridy(newC.getGridy() + count);
        shiftedEls.put(child, newC);
      } else if (newC.getGridy() + newC.getGridheight() - 1 >= beforeRow) {
        newC.setGridheight(newC.getGridheight() + count);
        shiftedEls.put(child, newC);
      }
    }
    // The new rows with their fillers are appended at the bottom; the empty band at beforeRow
    // appears once shifted children leave their old cells.
    for (int i = 0; i < count; i++) {
      increaseGridRows();
    }
  }

  /**
   * analog addRows
   */
  private void addCols(int beforeCol, int count, Map<WComponentContext, WGridConstraints> shiftedEls) {
    WContainer container = (WContainer) getComponentContext().getComponent();
    for (WComponentContext child : getContainedChildComponentContexts()) {
      // Like addRows for columns, except it always starts from a fresh clone of the model
      // constraints, since addColsRows runs it first.
      WGridConstraints newC = ((WGridConstraints) container.getChildConstraints(child.getComponent())).clone();
      if (newC.getGridx() >= beforeCol) {
        newC.setGridx(newC.getGridx() + count);
        shiftedEls.put(child, newC);
      } else if (newC.getGridx() + newC.getGridwidth() - 1 >= beforeCol) {
        newC.setGridwidth(newC.getGridwidth() + count);
        shiftedEls.put(child, newC);
      }
    }
    for (int i = 0; i < count; i++) {
      increaseGridCols();
    }
  }

  @Override
  public void displaceSubComponent(WComponentContext childCon, WConstraints constrs) {
    // Only grid constraints are handled; anything else, null included, leaves the child where it
    // is.
    if (constrs != null && constrs instanceof WGridConstraints) {
      removeSubElement(childCon, (WGridConstraints) constrs);
      return;
    }
  }

  /**
   * Makes and returns list of all child component contexts of this container that are really contained in our
   * corePanel
   */
  private List<WComponentContext> getContainedChildComponentContexts() {
    // Children of this container as listed by the viewer, keeping those with a panel in corePanel.
    // Unplaced children are therefore left out of overlap checks and shifts.
    List<WComponentContext> contained = new LinkedList<WComponentContext>();
    for (WComponentContext childEl : getGuiBuilder().getViewer().getChildComponentContexts(getContainerContext())) {
      if (isElementContained(childEl)) {
        contained.add(childEl);
      }
    }
    return contained;
  }

  /**
   * Removes fillers in cells, onto which placing component with constraints = c
   */
  private void removeFillersByConstraints(WGridConstraints c) {
    // Visits every cell the constraints span; removeFillerInCell does nothing for cells without a
    // filler.
    for (int x = c.getGridx(); x < c.getGridx() + c.getGridwidth(); x++) {
      for (int y = c.getGridy(); y < c.getGridy() + c.getGridheight(); y++) {
        removeFillerInCell(x, y);
      }
    }
  }

  /**
   * Inserts fillers by constraints (to replace moved or deleted component)
   */
  private void insertFillersByConstraints(WGridConstraints cs) {
    // Reads the span from the GridBag form of the constraints and creates zero-weight 1x1 fillers
    // only where none exist. For example, freeing a 2x1 child at (1,1) gives fillers at (1,1) and
    // (2,1).
    GridBagConstraints c = com.renretec.aggregate.common.widget.runtime.util.WidgetComponentRendererUtilities.convertConstraintsToGridBag(cs);
    for (int x = c.gridx; x < c.gridx + c.gridwidth; x++) {
      for (int y = c.gridy; y < c.gridy + c.gridheight; y++) {
        CellFillerComponentContext ef = getFillerInCell(x, y);
        if (ef == null) {
          CellFillerComponentContext filler = new CellFillerComponentContext(getContainerContext());
          WGridConstraints fcs = createFillerConstraints(x, y, false);
          getGuiBuilder().getViewer().setComponentContextRenderer(new CellFillerComponentRenderer(filler, getGuiBuilder()), filler);
          fillers.put(filler, fcs);
          addComponentRepresentation(filler);
        }
      }
    }
  }


  /**
   * Context for one filler: a WEmptyComponent in the container's widget, sized CELL_MINIMAL_SIZE
   * square. It keeps its container so that drop suggestions can name it.
   */
  public class CellFillerComponentContext extends WAbstractContext<WComponentContext, WEmptyComponent> {
    private final WContainerContext<WComponentContext, WContainer> container;

    public CellFillerComponentContext(WContainerContext<WComponentContext, WContainer> container) {
      super(new WEmptyComponent(), container.getWidget());
      this.container = container;
      getComponent().setWidth(CELL_MINIMAL_SIZE);
      getComponent().setHeight(CELL_MINIMAL_SIZE);
    }

    public WContainerContext<WComponentContext, WContainer> getContainer() {
      return container;
    }
  }

  /**
   * Renderer for a filler. getRender and createRender return null; the panel comes from the
   * support set in the constructor.
   */
  public class CellFillerComponentRenderer extends AbstractEditorRenderer<WEmptyComponent, CellFillerComponentContext, EditableComponent, JComponent> {
    public CellFillerComponentRenderer(CellFillerComponentContext fillerContext, GUIBuilder guiBuilder) {
      super(guiBuilder, fillerContext);
      CellFillerComponentRendererSupport sup = new CellFillerComponentRendererSupport(this, fillerContext);
      setRendererSupport(sup);
    }

    @Override
    public JComponent getRender() {
      return null;
    }

    @Override
    public JComponent createRender() {
      return null;
    }
  }

  /**
   * Builds and styles a filler's panel. initView must run before getProduction or the decoration
   * methods, since they use the panel it creates.
   */
  public class CellFillerComponentRendererSupport extends EditorRendererSupport<WEmptyComponent, CellFillerComponentContext, JComponent, EditableComponent> {
    private final CellFillerComponentContext fillerContext;
    private PanelWithPaintHelper panelWithHelper;

    public CellFillerComponentRendererSupport(AbstractSwingRenderer renderer, CellFillerComponentContext fillerContext) {
      super(renderer);
      this.fillerContext = fillerContext;
    }

    @Override
    public JPanel getProduction() {
      // Each call resizes the panel from the filler component's width and height, which the
      // decoration methods set to 40 or 0.
      WidgetComponentRendererUtilities.setRendererSize(panelWithHelper, fillerContext.getComponent());
      return panelWithHelper;
    }

    @Override
    public void initView() {
      // The panel is created once and reused on later initView calls.
      if (panelWithHelper == null) {
        panelWithHelper = new PanelWithPaintHelper();
      }
      panelWithHelper.setLayout(new GridBagLayout());
      panelWithHelper.setOpaque(false);
      // The white background shows only while the panel is opaque, that is, in decorated mode.
      getProduction().setBackground(Color.WHITE);
      // Without a viewer the filler is decorated.
      if (getGuiBuilder().getViewer() != null && !getGuiBuilder().getViewer().isDecoratedMode()) {
        removeEditorModeDecorations();
      } else {
        addEditorModeDecorations();
      }
      panelWithHelper.setTransferHandler(ContainerGridEditableComponent.this.getCellFillerTransferHandler());
    }

    @Override
    public void componentPropertyChanged(String prop) {

    }

    @Override
    public void addEditorModeDecorations() {
      // Opaque, with a lowered bevel and a fixed 40x40 size, so an empty cell is visible and large
      // enough to drop on.
      getProduction().setOpaque(true);
      getProduction().setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));

      if (fillerContext != null) {
        fillerContext.getComponent().setWidth(CELL_MINIMAL_SIZE);
        fillerContext.getComponent().setHeight(CELL_MINIMAL_SIZE);
      }
      getProduction().setMaximumSize(new Dimension(CELL_MINIMAL_SIZE, CELL_MINIMAL_SIZE));
      getProduction().setPreferredSize(new Dimension(CELL_MINIMAL_SIZE, CELL_MINIMAL_SIZE));
    }

    @Override
    public void removeEditorModeDecorations() {
      // Transparent, borderless and zero-sized, so empty cells take no space outside editing mode.
      getProduction().setOpaque(false);
      getProduction().setBorder(null);

      if (fillerContext != null) {
        fillerContext.getComponent().setWidth(0);
        fillerContext.getComponent().setHeight(0);
      }
      getProduction().setMaximumSize(new Dimension(0, 0));
      getProduction().setPreferredSize(new Dimension(0, 0));
    }

    @Override
    public void recreateEditableComponent() {

    }

    @Override
    protected EditableComponent createEditableComponent() {
      return null;
    }

    @Override
    public EditableComponent getEditableComponent() {
      return null;
    }
  }


  /**
   * Transfer handler for filler panels; a drop on an empty cell is suggested as placing the
   * component in that cell.
   */
  public class CellFillerTransferHandler extends GridContainerCellTransferHandler {
    public CellFillerTransferHandler(GUIBuilder guiBuilder) {
      super(guiBuilder);
    }

    @Override
    protected boolean internalDropSuggest(TransferHandler.TransferSupport support, int d, MovableComponentTransferHandler.TransferredObject trObj, String addedComp) {
      // Shows the suggestion panel for this container at the drag cursor, then finds the filler
      // behind the drop target through the viewer's renderer for it.
      GUIBuilder sourceGui = ComponentTransferHelper.getSourceGuiBuilder(support,getGuiBuilder());
      DNDVariantsSuggestor.SuggestParameters params = new DNDVariantsSuggestor.SuggestParameters((PanelWithPaintHelper) support.getComponent(), ContainerGridEditableComponent.this.getContainerContext(), GUIBuilder.getDNDCursor(support), sourceGui);

      getGuiBuilder().getWorkPane().showSuggest(3, params);
      CellFillerComponentRenderer rend = (CellFillerComponentRenderer) getGuiBuilder().getViewer().getCorrespondingRenderer(support.getComponent());
      CellFillerComponentContext filler = (CellFillerComponentContext) rend.getComponentContext();
      String container = filler.getContainer().getName();
      // The title names the component, the container and the filler's column and row. The message
      // is chosen by transfer kind: new component, existing component, or otherwise a copy.
      WGridConstraints cs = fillers.get(filler);
      String sugT;
      if (trObj == MovableComponentTransferHandler.TransferredObject.NEW_COMPONENT)
        sugT = MessageFormat.format(Pres.get().getString("gbPutNewComponentAtColRow"), addedComp, container, cs.getGridx(), cs.getGridy());
      else if (trObj == MovableComponentTransferHandler.TransferredObject.EXISTING_COMPONENT)
        sugT = MessageFormat.format(Pres.get().getString("gbPutComponentAtColRow"), addedComp, container, cs.getGridx(), cs.getGridy());
      else
        sugT = MessageFormat.format(Pres.get().getString("gbPutCopyAtColRow"), addedComp, container, cs.getGridx(), cs.getGridy());
      setSugTitle(sugT);
      return true;
    }

    @Override
    protected boolean suggestDropVariants(TransferHandler.TransferSupport support, MovableComponentTransferHandler.TransferredObject trObj, String addedComp, boolean copyNear) {
      int d = CELL_MINIMAL_SIZE;
      // Grids larger than 1x1 use the superclass logic. A single-cell grid handles the drop here
      // and, when accepted, also shows a comment at the drop point naming the only cell (0,0).
      if (gridCols != 1 || gridRows != 1) {
        return super.suggestDropVariants(support, trObj, addedComp, copyNear);
      }
      boolean accepted = internalDropSuggest(support, d, trObj, addedComp);
      if (accepted) {
        AbstractEditorRenderer renderer = getGuiBuilder().getViewer().getCorrespondingRenderer(support.getComponent());
        String container = ((CellFillerComponentContext) renderer.getComponentContext()).getContainer().getName();
        String sugTitle;
        if (trObj == MovableComponentTransferHandler.TransferredObject.NEW_COMPONENT)
          sugTitle = MessageFormat.format(Pres.get().getString("gbPutNewComponentAtColRow"), addedComp, container, 0, 0);
        else if (trObj == MovableComponentTransferHandler.TransferredObject.EXISTING_COMPONENT)
          sugTitle = MessageFormat.format(Pres.get().getString("gbPutComponentAtColRow"), addedComp, container, 0, 0);
        else
          sugTitle = MessageFormat.format(Pres.get().getString("gbPutCopyAtColRow"), addedComp, container, 0, 0);
        getGuiBuilder().getWorkPane().shouldShowComment(sugTitle, support.getDropLocation().getDropPoint(), support.getComponent());
      }
      return accepted;
    }

    @Override
    protected boolean replicatePropertiesSuggest(TransferHandler.TransferSupport support) {
      return false;
    }

  }

  /**
   * Removes filler in the cell from fillers map, removes its representation from corePanel and its renderer from the
   * viewer. Returns the removed filler, or null if the cell had none.
   */
  private CellFillerComponentContext removeFillerInCell(int x, int y) {
    // The panel is taken out of corePanel before the renderer leaves the viewer, because the panel
    // is looked up through the viewer; the filler is stopped last.
    CellFillerComponentContext filler = getFillerInCell(x, y);
    if (filler != null) {
      fillers.remove(filler);
      corePanel.remove(getGuiBuilder().getViewer().getComponentRepresentation(filler));
      getGuiBuilder().getViewer().removeComponentRenderer(filler);
      filler.stop();
    }
    return filler;
  }


  /**
   * Brings corePanel components layout in accordance with data provided by the container context: removes fillers
   * under child components and adds missing representations.
   */
  @Override
  public void reviewRepresentation() {
    // Does nothing without a viewer.
    if (getGuiBuilder().getViewer() == null) {
      return;
    }
    List<WComponentContext> children = new LinkedList<WComponentContext>(getGuiBuilder().getViewer().getChildComponentContexts(getContainerContext()));
    WConstraints c;
    WContainer container = (WContainer) getComponentContext().getComponent();
    // First clears the fillers under every child. If any child lacks grid constraints, the method
    // returns without adding anything.
    for (WComponentContext child : children) {
      c = container.getChildConstraints(child.getComponent());
      if (c != null && (c instanceof WGridConstraints)) {
        WGridConstraints cs = (WGridConstraints) c;
        removeFillersByConstraints(cs);
      } else {
        return;
      }
    }
    // Each child and remaining filler whose panel is not in corePanel is then added: fillers
    // directly, children through placeSubComponent, which may grow the grid or throw on overlap.
    // Found panels are dropped from remained to shorten later scans.
    children.addAll(fillers.keySet());
    Component repr;
    boolean changed = false;
    boolean present;
    List<Component> remained = new LinkedList<Component>(Arrays.asList(this.corePanel.getComponents()));
    for (WComponentContext child : children) {
      repr = getGuiBuilder().getViewer().getComponentRepresentation(child);
      present = false;
      for (Component comp : remained) {
        if (repr == comp) {
          present = true;
          break;
        }
      }
      if (!present) {
        if (fillers.containsKey(child)) {
          addComponentRepresentation(child);
        } else {
          placeSubComponent(child.getComponent());
        }
        changed = true;
      } else {
        remained.remove(repr);
      }
    }
    // Preferred sizes are recomputed only when something was added.
    if (changed)//it means, something was inserted
    {
      resetPreferredWidth();
      resetPreferredHeight();
    }
  }

  /**
   * Метод удаляет все пустые строки и колонки, и возвращает true если хоть что-нибудь изменил
   */
  public boolean removeEmptyColsRows() {
    List<Integer> removedCols = new LinkedList<Integer>();
    List<Integer> removedRows = new LinkedList<Integer>();
    CellFillerComponentContext f;
    // A column is empty only if every cell in it holds a filler; the scan is skipped for a
    // one-column grid, and the same holds for rows below.
    if (gridCols > 1) {
      for (int i = 0; i < gridCols; i++) {
        boolean shouldRemoveCol = true;
        for (int j = 0; j < gridRows; j++) {
          f = getFillerInCell(i, j);
          if (f == null) {
            shouldRemoveCol = false;
            break;
          }
        }
        if (shouldRemoveCol) {
          removedCols.add(i);
        }
      }
    }
    if (gridRows > 1) {
      for (int j = 0; j < gridRows; j++) {
        boolean shouldRemoveRow = true;
        for (int i = 0; i < gridCols; i++) {
          f = getFillerInCell(i, j);
          if (f == null) {
            shouldRemoveRow = false;
            break;
          }
        }
        if (shouldRemoveRow) {
          removedRows.add(j);
        }
      }
    }
    // Both lists hold indices from the grid before any removal; removing columns changes only
    // gridx, so the row indices stay valid. For example, 3 columns by 2 rows with one child at
    // (1,0) removes columns [0, 2] and row [1], leaving the child at (0,0) in a 1x1 grid.
    boolean changed = (removedCols.size() > 0 || removedRows.size() > 0);
    removeCols(removedCols);
    removeRows(removedRows);
    // If every column or row was empty, the size falls to zero and initView rebuilds a fresh 1x1
    // grid with a new core panel.
    if (gridRows == 0 || gridCols == 0) {
      gridRows = 1;
      gridCols = 1;
      initView();
    }
    this.revalidate();
    return changed;

  }

  @Override
  public boolean cleanContainer() {
    return removeEmptyColsRows();
  }

  @Override
  public void addEditorModeDecorations() {
    decorateCellFillers();
  }

  @Override
  public void removeEditorModeDecorations() {
    undecorateCellFillers();
  }

  @Override
  public void checkChildConstraintsAcceptable(PropertyChangeEvent evt) {
    // Runs when a child's constraints change, and checks the new ones against every child the
    // viewer knows, not only those in corePanel. On overlap it restores the old constraints from
    // the event, cleans the container and throws IllegalArgumentException naming the cell as
    // placeSubComponent does.
    WComponent changedChild = (WComponent) evt.getSource();
    WContainer container = (WContainer) getComponentContext().getComponent();
    WComponentContext addedContext = getGuiBuilder().getViewer().getComponentContextByName(changedChild.getName());
    WGridConstraints cs = (WGridConstraints) container.getChildConstraints(changedChild);
    for (WComponentContext child : getGuiBuilder().getViewer().getChildComponentContexts(getContainerContext())) {
      WGridConstraints ecs = (WGridConstraints) container.getChildConstraints(child.getComponent());
      if (addedContext.equals(child)) {
        continue;
      }
      if (WContainerContext.isInterference(ecs, cs)) {
        int ox = 0;
        int oy = 0;
        if (ecs.getGridx() >= cs.getGridx()) {
          ox = ecs.getGridx();
        } else {
          ox = cs.getGridx();
        }
        if (ecs.getGridy() >= cs.getGridy()) {
          oy = ecs.getGridy();
        } else {
          oy = cs.getGridy();
        }
        container.add(changedChild, (WConstraints) evt.getOldValue());//returning old constraints back
        cleanContainer();
        String error = MessageFormat.format(Res.get().getString("cannotOccupy"), addedContext.getName(), ox, oy, child.getName());
        throw new IllegalArgumentException(error);
      }
    }
  }

  @Override
  public WConstraints getChildDefaultConstraints(String key, Point p) {
    // The point is ignored; the child goes to a free cell or to a new row.
    return getFreeCellConstraints(key);
  }

  @Override
  public JPanel getCoreComponent() {
    return corePanel;
  }

  @Override
  public void removeAuxiliaryListeners() {
    // Stops every filler context; stop calls this before the superclass.
    for (CellFillerComponentContext filler : fillers.keySet()) {
      filler.stop();
    }
  }

  /**
   * Returns null for a context that is not a current filler.
   */
  public WGridConstraints getFillerConstraints(WComponentContext ctx) {
    return fillers.get(ctx);
  }

  @Override
  public boolean importElements(final List<WComponentContext> importedEls, final WComponentContext leading, final GUIBuilder sourceGuiBuilder, final GUIBuilder targetGuiBuilder) {
    // All imports run inside one Change handed to the target builder's changes manager, so the
    // batch counts as a single change. invoke returns the description, worded as clone or move
    // depending on the target's clone mode. The method returns true in every case.
    Change change = new Change() {
      @Override
      public String invoke() {
        for (WComponentContext imported : importedEls) {
          ComponentTransferHelper.importElementWithoutStep(ContainerGridEditableComponent.this, null, imported, sourceGuiBuilder, targetGuiBuilder, false, false, false, false);
        }
        return targetGuiBuilder.isCloneMode() ? Pres.get().getString("gbCloneComponents") + ": '" + StringUtils.print(importedEls) + "'" : Pres.get().getString("gbMoveComponents") + ": " + StringUtils.print(importedEls);
      }
    };
    targetGuiBuilder.getTemplateChangesManager().doSingleChange(change);
    return true;
  }

  @Override
  public void stop() {
    removeAuxiliaryListeners();
    super.stop();
  }
}
