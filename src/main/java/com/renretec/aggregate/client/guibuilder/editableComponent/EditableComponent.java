/*
 * Base panel for a component that can be selected and edited on the builder's work pane, holding
 * its widget context and the inset and resize grips drawn around it. Both grip lists are built on
 * first use from the context's variable definitions and the parent container's grid fill, and stay
 * cached until refreshHandlers clears them. drawSelectionRects paints a dashed outline plus the
 * grips whose types the caller passes. getHandlerUnderPoint hit-tests resize grips before inset
 * grips, and getHandlerByType maps a grip onto this component's grip of the same kind and type.
 * The static grid helpers move coordinates onto the container's grid when snapping is on.
 */
package com.renretec.aggregate.client.guibuilder.editableComponent;

import com.renretec.aggregate.client.guibuilder.GBWorkPane;
import com.renretec.aggregate.client.guibuilder.renderers.PanelWithPaintHelper;
import com.renretec.aggregate.common.widget.WGridConstraints;
import com.renretec.aggregate.common.widget.WidgetUtils;
import com.renretec.aggregate.common.widget.component.WContainer;
import com.renretec.aggregate.common.widget.context.WComponentContext;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

public abstract class EditableComponent extends PanelWithPaintHelper {
  /**
   * A one-pixel dashed line with a dash length of 2, shared by the selection outline here and the
   * inset drag preview in InsetsHandler.
   */
  public static final BasicStroke SELECTION_STROKE =
      new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, new float[]{2}, 0.0f);

  /**
   * Null means the list is not built yet; refreshHandlers sets both lists back to null so they are
   * rebuilt on next use.
   */
  private List<ResizeHandler> resizeHandlers;
  private List<InsetsHandler> insetsHandlers;

  private WComponentContext compContext;

  protected GBWorkPane gbWorkPane;

  /**
   * Moves the coordinate onto a grid line when the container snaps; for example, 23 with a grid
   * step of 10 becomes 20. It is unchanged for a null container or when snapping is off.
   */
  public static int snapToGridIfNeeded(int coordinate, WContainer containerComponent) {
    return coordinate + gridShift(coordinate, containerComponent);
  }

  /**
   * Java's remainder keeps the sign of the dividend, so 23 with step 10 gives -3, while -7 gives
   * +7 and lands on 0; values always move toward zero. A grid step of zero makes the remainder
   * throw ArithmeticException when snapping is on.
   */
  public static int gridShift(int coordinate, WContainer containerComponent) {
    return (containerComponent != null && containerComponent.isSnapToGrid()) ? -(coordinate % containerComponent.getGridStep()) : 0;
  }

  public EditableComponent(GBWorkPane gbWorkPane, WComponentContext compContext) {
    super();
    this.gbWorkPane = gbWorkPane;
    this.compContext = compContext;
  }

  /**
   * Coordinates are converted into the space of parent, the component that g paints. Work is done
   * on a copy of g so the clip, stroke and color set here do not leak to the caller.
   */
  public void drawSelectionRects(Component parent, Graphics g, Set<Integer> insetTypes, Set<Integer> resizeTypes) {
    Graphics2D g2 = (Graphics2D) g.create();

    // The clip is the visible part of this component's parent, grown by 2 pixels so grips sitting
    // on the edge still show. The parent must be a JComponent or the cast throws.
    Rectangle vr = SwingUtilities.convertRectangle(getParent(), ((JComponent) getParent()).getVisibleRect(), parent);
    vr.grow(2, 2);
    g2.setClip(vr);

    g2.setStroke(SELECTION_STROKE);
    g2.setColor(Color.BLUE);

    Point p = SwingUtilities.convertPoint(this, 0, 0, parent);
    // Subtracting 1 keeps the outline inside the component's bounds.
    g2.drawRect(p.x, p.y, getBounds().getSize().width - 1, getBounds().getSize().height - 1);

    for (InsetsHandler i : getInsetsHandlers()) {
      if (insetTypes.contains(i.getType())) {
        i.draw(parent, g2);
      }
    }

    // Resize grips are drawn after inset grips, so they paint on top where they overlap.
    for (ResizeHandler h : getResizeHandlers()) {
      if (resizeTypes.contains(h.getType())) {
        h.draw(parent, g2);
      }
    }
  }

  public abstract Border getEditorModeBorder();

  public abstract void reviewRepresentation();

  public void reviewRender() {

  }

  /**
   * Builds the resize grips from the grid fill, which stays 0 unless the parent uses a grid
   * layout. Fill 1 adds none of the first four grips, fill 2 adds only types 1 and 5, and fill 3
   * adds only 3 and 7. Fill 0 adds all eight. Without a "width" variable the list stays empty.
   */
  private List<ResizeHandler> getResizeHandlers() {
    if (resizeHandlers == null) {
      int compFill = 0;
      resizeHandlers = new LinkedList<ResizeHandler>();

      // A context with an empty name skips the parent lookup and keeps fill 0.
      if (!getComponentContext().getName().equals("")) {
        WContainer cont = WidgetUtils.getComponentParent(getComponentContext().getComponent(), getComponentContext().getWidget());

        if (cont == null) {
          // The empty list returned here stays cached until refreshHandlers is called.
          return resizeHandlers;
        }

        if (cont.getLayout() == WContainer.LAYOUT_GRID) {
          // The cast assumes a grid-layout container stores WGridConstraints for its children.
          compFill = ((WGridConstraints) cont.getChildConstraints(getComponentContext().getComponent())).getFill();
        }
      }

      if (getComponentContext().getVariableDefinition("width") != null) {
        if (compFill != 3 && compFill != 1) {
          resizeHandlers.add(new ResizeHandler(this, 1));
          resizeHandlers.add(new ResizeHandler(this, 5));
        }

        if (compFill != 2 && compFill != 1) {
          resizeHandlers.add(new ResizeHandler(this, 3));
          resizeHandlers.add(new ResizeHandler(this, 7));
        }

        if (compFill == 0) {
          resizeHandlers.add(new ResizeHandler(this, 8));
          resizeHandlers.add(new ResizeHandler(this, 2));
          resizeHandlers.add(new ResizeHandler(this, 4));
          resizeHandlers.add(new ResizeHandler(this, 6));
        }
      }
    }

    return resizeHandlers;
  }

  /**
   * All four inset grips exist only when the context defines "insetsTop". The order of this list
   * is both the draw order and the hit-test order.
   */
  private List<InsetsHandler> getInsetsHandlers() {
    if (insetsHandlers == null) {
      insetsHandlers = new LinkedList<InsetsHandler>();

      if (getComponentContext().getVariableDefinition("insetsTop") != null) {
        insetsHandlers.add(InsetsHandler.createInstance(this, 1));
        insetsHandlers.add(InsetsHandler.createInstance(this, 4));
        insetsHandlers.add(InsetsHandler.createInstance(this, 3));
        insetsHandlers.add(InsetsHandler.createInstance(this, 2));
      }
    }

    return insetsHandlers;
  }

  /**
   * Call this after the context or the parent layout changes, so the next use rebuilds the grips.
   */
  public void refreshHandlers() {
    insetsHandlers = null;
    resizeHandlers = null;
  }

  public WComponentContext getComponentContext() {
    return compContext;
  }

  public void refresh() {

  }

  /**
   * The point is first converted from comp into this component's coordinates. Resize grips win
   * where they overlap inset grips, and null means no grip is hit.
   */
  public EditableComponentHandler getHandlerUnderPoint(Component comp, Point point) {
    if (comp != this) {
      point = SwingUtilities.convertPoint(comp, point, this);
    }

    for (ResizeHandler h : getResizeHandlers()) {
      if (h.contains(point)) {
        return h;
      }
    }

    for (InsetsHandler i : getInsetsHandlers()) {
      if (i.contains(point)) {
        return i;
      }
    }

    return null;
  }

  /**
   * The type sets from this method and the next serve as the filters that drawSelectionRects
   * takes.
   */
  public Set<Integer> getInsetsHandlerTypes() {
    Set<Integer> set = new HashSet<Integer>();

    for (InsetsHandler h : getInsetsHandlers()) {
      set.add(h.getType());
    }

    return set;
  }

  public Set<Integer> getResizeHandlerTypes() {
    Set<Integer> set = new HashSet<Integer>();

    for (ResizeHandler h : getResizeHandlers()) {
      set.add(h.getType());
    }

    return set;
  }

  /**
   * The match goes by kind, where anything not an InsetsHandler is treated as a resize grip, and
   * then by type number. This lets a grip from another component find its counterpart here. It
   * returns null when there is none.
   */
  public EditableComponentHandler getHandlerByType(EditableComponentHandler handler) {
    if (handler instanceof InsetsHandler) {
      for (InsetsHandler h : getInsetsHandlers()) {
        if (h.getType() == handler.getType()) {
          return h;
        }
      }
    } else {
      for (ResizeHandler h : getResizeHandlers()) {
        if (h.getType() == handler.getType()) {
          return h;
        }
      }
    }

    return null;
  }

  public void stop() {

  }
}
