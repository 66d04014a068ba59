/*
 * Base for the small square grips an editable component shows for resizing or inset editing. Each
 * grip keeps a square rectangle in its component's coordinates. Subclasses place it and pick a
 * cursor in evaluatePointAndSetCursor, which draw calls on every paint and getCursor calls once
 * lazily. contains hit-tests against that rectangle and the parent's visible area. During a drag,
 * snapToGridIfNeeded and evaluateMouseDelta turn the work-pane mouse point into a grid-aligned
 * offset from the component being edited.
 */
package com.renretec.aggregate.client.guibuilder.editableComponent;

import com.renretec.aggregate.client.guibuilder.WorkFormViewer;
import com.renretec.aggregate.client.guibuilder.renderers.AbstractEditorRenderer;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.widget.component.WContainer;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.context.WContainerContext;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public abstract class EditableComponentHandler {
  /**
   * Half the side of the grip square; setLocation centers the 2*RADIUS square on the given point.
   */
  public static final int RADIUS = 2;

  public static Cursor nResizeCursor = new Cursor(Cursor.N_RESIZE_CURSOR);
  public static Cursor nwResizeCursor = new Cursor(Cursor.NW_RESIZE_CURSOR);
  public static Cursor neResizeCursor = new Cursor(Cursor.NE_RESIZE_CURSOR);
  public static Cursor eResizeCursor = new Cursor(Cursor.E_RESIZE_CURSOR);
  public static Cursor seResizeCursor = new Cursor(Cursor.SE_RESIZE_CURSOR);
  public static Cursor sResizeCursor = new Cursor(Cursor.S_RESIZE_CURSOR);
  public static Cursor swResizeCursor = new Cursor(Cursor.SW_RESIZE_CURSOR);
  public static Cursor wResizeCursor = new Cursor(Cursor.W_RESIZE_CURSOR);

  protected Rectangle rectangle = new Rectangle(2 * RADIUS, 2 * RADIUS);
  /**
   * Grip number within the subclass; EditableComponent uses it to filter and to match grips.
   */
  protected int type;
  protected EditableComponent editableComponent;
  protected Cursor cursor;
  protected String title;

  public EditableComponentHandler(EditableComponent editableComponent, int type) {
    this.editableComponent = editableComponent;
    this.type = type;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "{" +
        "rectangle=" + rectangle +
        ", type=" + type +
        ", editableComponent=" + editableComponent +
        ", cursor=" + cursor +
        ", title='" + title + '\'' +
        '}';
  }

  public abstract Color getColor();

  public abstract void evaluatePointAndSetCursor();

  public abstract void drawResizeRect(Graphics g);

  public abstract void performAction() throws ContextException;

  /**
   * For example, setLocation(10, 10) puts the 4x4 square at (8, 8).
   */
  public void setLocation(int x, int y) {
    rectangle.setLocation(x - RADIUS, y - RADIUS);
  }

  /**
   * The point is in the editable component's coordinates. It must also fall inside the parent's
   * visible rectangle grown by RADIUS, so a grip that is scrolled out of view cannot be grabbed.
   * The parent must be a JComponent.
   */
  public boolean contains(Point point) {
    if (rectangle.contains(point)) {
      JComponent parComp = (JComponent) editableComponent.getParent();
      Rectangle vr = parComp.getVisibleRect();
      vr.grow(RADIUS, RADIUS);
      return vr.contains(SwingUtilities.convertPoint(editableComponent, point, parComp));
    } else {
      return false;
    }
  }

  public int getType() {
    return type;
  }

  public void draw(Component parent, Graphics g) {
    g.setColor(getColor());
    // Recomputing here keeps the grip's location in step with the component's current size and
    // constraints on each paint.
    evaluatePointAndSetCursor();
    Rectangle rectangleInParent = SwingUtilities.convertRectangle(editableComponent, rectangle, parent);
    g.fillRect(rectangleInParent.x, rectangleInParent.y, rectangleInParent.width, rectangleInParent.height);
  }

  /**
   * The cursor is computed only on first request; a subclass that returns without setting it
   * leaves this null.
   */
  public Cursor getCursor() {
    if (cursor == null) {
      evaluatePointAndSetCursor();
    }

    return cursor;
  }

  public String getTitle() {
    return title;
  }

  protected int componentHeight() {
    return editableComponent.getBounds().getSize().height;
  }

  protected int componentWidth() {
    return editableComponent.getBounds().getSize().width;
  }

  /**
   * Returns the mouse position relative to the top-left corner, in the work pane, of the component
   * whose grip is active, falling back to this component. For example, mouse (150, 80) with bounds
   * at (100, 60) gives (50, 20).
   */
  protected Point evaluateMouseDelta(Point mousePointInWorkPane) {
    EditableComponent componentWithActiveHandler = editableComponent.gbWorkPane.findEditableComponentWithActiveHandler();

    if (componentWithActiveHandler == null) {
      componentWithActiveHandler = editableComponent;
    }

    Rectangle boundsInWorkPane =
            SwingUtilities.convertRectangle(componentWithActiveHandler.getParent(), componentWithActiveHandler.getBounds(),
                    editableComponent.gbWorkPane);

    return new Point(mousePointInWorkPane.x - boundsInWorkPane.x, mousePointInWorkPane.y - boundsInWorkPane.y);
  }

  /**
   * Changes point in place. It converts the point to the parent container renderer's coordinates
   * so the snap follows that container's grid, then applies the shift in work-pane space. For
   * example, a container x of 23 with step 10 lowers point.x by 3. Without a parent context the
   * point is left unchanged.
   */
  protected void snapToGridIfNeeded(Point point) {
    WorkFormViewer viewer = editableComponent.gbWorkPane.getGuiBuilder().getViewer();

    WContainerContext<WComponentContext, WContainer> parentContext = viewer.getParentContext(editableComponent.getComponentContext());

    if (parentContext == null) {
      return;
    }

    WContainer parentComponent = (WContainer) parentContext.getComponent();

    JComponent containerRender = ((AbstractEditorRenderer)viewer.getComponentRenderer(parentComponent)).getEditableComponent();

    Point containerPoint = SwingUtilities.convertPoint(editableComponent.gbWorkPane, point, containerRender);

    point.x += EditableComponent.gridShift(containerPoint.x, parentComponent);
    point.y += EditableComponent.gridShift(containerPoint.y, parentComponent);
  }
}
