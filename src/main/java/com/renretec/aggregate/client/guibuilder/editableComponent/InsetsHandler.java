/*
 * Grips for editing a component's four grid-bag insets, built by createInstance as one anonymous
 * subclass per side: 1 top, 2 left, 3 bottom, 4 right. evaluatePointAndSetCursor reads the current
 * insets from the parent container's grid constraints, or from the root defaults when there is no
 * parent. It places the grip outside the matching edge at the inset's distance and records the
 * inset area, which draw outlines. While dragging, drawResizeRect derives newValue from the
 * snapped mouse offset and previews it as a dashed rectangle with a title. performAction then
 * stores newValue in the matching insets variable and notifies the builder.
 */
package com.renretec.aggregate.client.guibuilder.editableComponent;

import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.client.guibuilder.GUIEngineUtilities;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.widget.WConstraints;
import com.renretec.aggregate.common.widget.WGridConstraints;
import com.renretec.aggregate.common.widget.WidgetUtils;
import com.renretec.aggregate.common.widget.component.WContainer;
import com.renretec.aggregate.common.widget.runtime.util.WidgetComponentRendererUtilities;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.SwingUtilities;

public abstract class InsetsHandler extends EditableComponentHandler {
  /**
   * value is the current inset from the constraints; newValue is the inset from the latest drag
   * preview, which performAction applies.
   */
  protected int value;
  protected int newValue;

  public static InsetsHandler createInstance(EditableComponent editableComponent, int type) {
    switch (type) {
      case 1:
        // The top grip sits at two thirds of the width, above the top edge by the current top
        // inset.
        return new InsetsHandler(editableComponent, type) {

          @Override
          public void setCursorAndLocation(GridBagConstraints cs) {
            value = cs.insets.top;
            setLocation(2 * componentWidth() / 3, -cs.insets.top);
            cursor = nResizeCursor;
          }

          @Override
          public void tweakInsetRectangle(int value, Rectangle componentBounds, Rectangle insetRectangle) {
            insetRectangle.setFrame(componentBounds.x, componentBounds.y - value, componentBounds.width, value);
          }

          @Override
          protected void evaluateInsetValueAndTitle(EditableComponent componentWithActiveHandler, Point delta) {
            // Only a mouse above the top edge gives a margin; for example, delta.y of -12 gives
            // 12, and dragging inside clamps to 0.
            newValue = Math.max(-delta.y, 0);
            title = Pres.get().getString("gbEditTopMargin") + ": " + newValue;
          }
        };

      case 2:
        return new InsetsHandler(editableComponent, type) {

          // The left grip sits one third of the way down, left of the edge by the left inset.
          @Override
          public void setCursorAndLocation(GridBagConstraints cs) {
            value = cs.insets.left;
            setLocation(-cs.insets.left, componentHeight() / 3);
            cursor = wResizeCursor;
          }

          @Override
          public void tweakInsetRectangle(int value, Rectangle componentBounds, Rectangle insetRectangle) {
            insetRectangle.setFrame(componentBounds.x - value, componentBounds.y, value, componentBounds.height);
          }

          @Override
          protected void evaluateInsetValueAndTitle(EditableComponent componentWithActiveHandler, Point delta) {
            newValue = Math.max(-delta.x, 0);
            title = Pres.get().getString("gbEditLeftMargin") + ": " + newValue;
          }
        };

      case 3:
        return new InsetsHandler(editableComponent, type) {

          // The bottom grip sits at one third of the width, below the bottom edge by the bottom
          // inset.
          @Override
          public void setCursorAndLocation(GridBagConstraints cs) {
            value = cs.insets.bottom;
            setLocation(componentWidth() / 3, componentHeight() + cs.insets.bottom);
            cursor = sResizeCursor;
          }

          @Override
          public void tweakInsetRectangle(int value, Rectangle componentBounds, Rectangle insetRectangle) {
            insetRectangle
                    .setFrame(componentBounds.x, componentBounds.y + componentBounds.height, componentBounds.width, value);
          }

          @Override
          protected void evaluateInsetValueAndTitle(EditableComponent componentWithActiveHandler, Point delta) {
            // The margin is the distance past the bottom edge; for example, height 30 and delta.y
            // 42 give 12.
            newValue = Math.max(delta.y - componentWithActiveHandler.getHeight(), 0);
            title = Pres.get().getString("gbEditBottomMargin") + ": " + newValue;
          }
        };

      case 4:
        return new InsetsHandler(editableComponent, type) {

          // The right grip sits two thirds of the way down, right of the edge by the right inset.
          @Override
          public void setCursorAndLocation(GridBagConstraints cs) {
            value = cs.insets.right;
            setLocation(componentWidth() + cs.insets.right, 2 * componentHeight() / 3);
            cursor = eResizeCursor;
          }

          @Override
          public void tweakInsetRectangle(int value, Rectangle componentBounds, Rectangle insetRectangle) {
            insetRectangle.setFrame(componentBounds.x + componentBounds.width, componentBounds.y, value, componentBounds.height);
          }

          @Override
          protected void evaluateInsetValueAndTitle(EditableComponent componentWithActiveHandler, Point delta) {
            // For example, width 100 and delta.x 95 give 0, because the mouse is still inside.
            newValue = Math.max(delta.x - componentWithActiveHandler.getWidth(), 0);
            title = Pres.get().getString("gbEditRightMargin") + ": " + newValue;
          }
        };

      default:
        // Other types give null; getInsetsHandlers only passes 1 to 4.
        return null;
    }
  }

  /**
   * The inset area in the parent container's coordinates, reused on each evaluation. A zero inset
   * leaves it empty, so draw skips the outline.
   */
  private Rectangle insetRectangle = new Rectangle();

  public InsetsHandler(EditableComponent editableComponent, int type) {
    super(editableComponent, type);
  }

  protected abstract void setCursorAndLocation(GridBagConstraints cs);

  protected abstract void tweakInsetRectangle(int value, Rectangle componentBounds, Rectangle insetRectangle);

  protected abstract void evaluateInsetValueAndTitle(EditableComponent componentWithActiveHandler, Point delta);

  @Override
  public void evaluatePointAndSetCursor() {
    GridBagConstraints cs;
    WContainer cont =
            WidgetUtils.getComponentParent(editableComponent.getComponentContext().getComponent(), editableComponent
                    .getComponentContext().getWidget());

    if (cont == null) {
      cs = GUIEngineUtilities.getRootGridConstraints();
    } else {
      WConstraints scs = cont.getChildConstraints(editableComponent.getComponentContext().getComponent());

      if (!(scs instanceof WGridConstraints)) {
        // Non-grid constraints return early, leaving the previous location, cursor and inset area
        // unchanged.
        return;
      }

      WGridConstraints ccs = (WGridConstraints) scs;

      cs = WidgetComponentRendererUtilities.convertConstraintsToGridBag(ccs);
    }

    setCursorAndLocation(cs);

    // getBounds is relative to the parent, so the stored area is in the parent's coordinates.
    tweakInsetRectangle(value, editableComponent.getBounds(), insetRectangle);
  }

  @Override
  public Color getColor() {
    return Color.GREEN.darker();
  }

  @Override
  public void draw(Component parent, Graphics g) {
    super.draw(parent, g);

    if (!insetRectangle.isEmpty()) {
      // The outline is converted from the parent into work-pane coordinates rather than into the
      // parent argument's space.
      Rectangle rect = SwingUtilities.convertRectangle(editableComponent.getParent(), insetRectangle, editableComponent.gbWorkPane);

      g.drawRect(rect.x, rect.y, rect.width, rect.height);
    }
  }

  @Override
  public void drawResizeRect(Graphics g) {
    Point mousePointInWorkPane = editableComponent.gbWorkPane.getPoint();
    EditableComponent componentWithActiveHandler = editableComponent.gbWorkPane.findEditableComponentWithActiveHandler();

    // Snapping happens before the delta is taken, so the previewed margin lands on the container's
    // grid.
    snapToGridIfNeeded(mousePointInWorkPane);

    Point delta = evaluateMouseDelta(mousePointInWorkPane);

    // This sets newValue and title, which stay set for performAction and getTitle after the drag.
    evaluateInsetValueAndTitle(componentWithActiveHandler, delta);

    // The copy keeps the stored inset area from being overwritten by the work-pane preview.
    Rectangle newInsetsRectangle = (Rectangle) insetRectangle.clone();

    Rectangle boundsInWorkPane = SwingUtilities.convertRectangle(editableComponent.getParent(), editableComponent.getBounds(), editableComponent.gbWorkPane);

    tweakInsetRectangle(newValue, boundsInWorkPane, newInsetsRectangle);

    Graphics2D g1 = (Graphics2D) g.create();

    g1.setStroke(EditableComponent.SELECTION_STROKE);
    g1.setColor(getColor());

    g1.drawRect(newInsetsRectangle.x, newInsetsRectangle.y, newInsetsRectangle.width, newInsetsRectangle.height);

    // Disposing the copy keeps the dashed stroke off the caller's Graphics.
    g1.dispose();
  }

  @Override
  public void performAction() throws ContextException {
    // Saves are suppressed while the variable is written. They are re-enabled before
    // elementPropertyChanged so that notification can save, and the finally block re-enables them
    // after an early return or an exception.
    editableComponent.gbWorkPane.getGuiBuilder().getTemplateChangesManager().setStopSaves(true);
    try {
      String prop = null;

      if (newValue < 0) {
        return;
      }

      // Maps the grip type to the context variable it edits; "insetsTop" is also the variable
      // whose definition makes EditableComponent create these grips.
      switch (type) {
        case 1:
          prop = "insetsTop";
          break;
        case 3:
          prop = "insetsBottom";
          break;
        case 4:
          prop = "insetsRight";
          break;
        case 2:
          prop = "insetsLeft";
          break;
      }

      editableComponent.getComponentContext().setVariable(prop, newValue);
      editableComponent.gbWorkPane.getGuiBuilder().getTemplateChangesManager().setStopSaves(false);
      editableComponent.gbWorkPane.getGuiBuilder().elementPropertyChanged(editableComponent.getComponentContext(), prop);
    } finally {
      editableComponent.gbWorkPane.getGuiBuilder().getTemplateChangesManager().setStopSaves(false);
    }

  }
}
