/*
 * Draws a drag handle on one side or corner of a selected component and turns mouse drags on it
 * into a resize. evaluatePointAndSetCursor places the handle and sets the side flags from its
 * type. drawResizeRect rebuilds the shared resizeRectangle from the current mouse point and paints
 * it. performAction then applies that rectangle, so it relies on drawResizeRect having run for the
 * latest drag position. The resize goes to the component context and, if present, to the parent's
 * LayoutHelper.
 */
package com.renretec.aggregate.client.guibuilder.editableComponent;

import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.client.guibuilder.GUIBuilder;
import com.renretec.aggregate.client.guibuilder.layout.LayoutHelper;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.widget.WidgetUtils;
import com.renretec.aggregate.common.widget.component.WContainer;
import com.renretec.aggregate.common.widget.context.WComponentContext;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;

import javax.swing.SwingUtilities;

public class ResizeHandler extends EditableComponentHandler
{
    /**
     * Converts the rectangle from work-pane coordinates into the space of the component's
     * grandparent before applying it. Returns the property name reported by resizeTo, which
     * performAction uses to decide whether to notify the builder.
     */
    private static String resizeComponent(EditableComponent editableComponent, Rectangle resizeRectangle, LayoutHelper layoutHelper) throws ContextException
    {
        WComponentContext componentContext = editableComponent.getComponentContext();
        GUIBuilder guiBuilder = editableComponent.gbWorkPane.getGuiBuilder();
        
        Rectangle rectangleInWorkPane = SwingUtilities.convertRectangle(guiBuilder.getWorkPane(), resizeRectangle, editableComponent.getParent().getParent());

        String prop = componentContext.resizeTo(rectangleInWorkPane);
        
        // The layout helper is null when the component has no parent container, and then only
        // resizeTo applies.
        if (layoutHelper != null)
            layoutHelper.resizeComponentInParent(componentContext, rectangleInWorkPane);
        
        return prop;
    }
    
    /**
     * Reused for every drag frame; written by evaluateResizeRectangle and read by performAction.
     */
    private Rectangle resizeRectangle = new Rectangle();
    /**
     * The side flags are each 0 or 1 and act as multipliers, so the coordinate math moves only the
     * edges this handle owns.
     */
    private int north;
    private int west;
    private int south;
    private int east;
    
    public ResizeHandler(EditableComponent editableComponent, int type)
    {
        super(editableComponent, type);
    }

    @Override
    public void evaluatePointAndSetCursor()
    {
        int componentHeight = componentHeight();
        int componentWidth = componentWidth();
        int thirdHeight = componentHeight/3;
        int thirdWidth = componentWidth/3;

        // Clears all flags so that only the edges of the current handle type are set, even when
        // this method is called again.
        east = 0;
        south = 0;
        west = 0;
        north = 0;
        
        // Handle types go clockwise starting from the north handle
        switch (type)
        {
        case 1:
            // The north handle sits at one third of the width and the south handle at two thirds,
            // so the two do not overlap. For example, with width 90 the north handle is at x 30
            // and the south handle at x 60.
            setLocation(thirdWidth, 0);
            north = 1;
            cursor = nResizeCursor;
            break;
        case 2:
            setLocation(componentWidth, 0);
            east = 1;
            north = 1;
            cursor = neResizeCursor;
            break;
        case 3:
            setLocation(componentWidth, thirdHeight);
            east = 1;
            cursor = eResizeCursor; 
            break;
        case 4:
            setLocation(componentWidth, componentHeight);
            east = 1;
            south = 1;
            cursor = seResizeCursor;
            break;
        case 5:
            setLocation(2 * thirdWidth, componentHeight);
            south = 1;
            cursor = sResizeCursor;
            break;
        case 6:
            setLocation(0, componentHeight);
            west = 1;
            south = 1;
            cursor = swResizeCursor;
            break;
        case 7:
            setLocation(0, 2 * thirdHeight);
            west = 1;
            cursor = wResizeCursor;
            break;
        case 8:
            setLocation(0, 0);
            west = 1;
            north = 1;
            cursor = nwResizeCursor;
            break;
        // Unknown types leave every flag at 0, so dragging such a handle cannot move any edge.
        default:
            break;
        }
         
    }

    @Override
    public Color getColor()
    {
        return Color.BLUE;
    }

    @Override
    public void drawResizeRect(Graphics g)
    {
        evaluateResizeRectangle();
        // Uses a copy of the Graphics so that the stroke and color changes do not leak to the
        // caller; the copy is disposed afterwards.
        Graphics2D g1 = (Graphics2D) g.create();
        g1.setStroke(EditableComponent.SELECTION_STROKE);
        g1.setColor(Color.RED);
        g1.drawRect(resizeRectangle.x, resizeRectangle.y, resizeRectangle.width, resizeRectangle.height);
        g1.dispose();
        // The localized title shows the pending width and height while the user drags.
        title = Pres.get().getString("gbResizeTo")+" "+Pres.get().getString("gbWidth")+": "+resizeRectangle.width+", "+Pres.get().getString("gbHeight")+": "+resizeRectangle.height;
    }

    @Override
    public void performAction() throws ContextException
    {
        // Save suppression is switched off again only if this call switched it on, so a caller
        // that already stopped saves keeps its setting.
        boolean back = false;
        GUIBuilder guiBuilder = editableComponent.gbWorkPane.getGuiBuilder();
        if (!guiBuilder.getTemplateChangesManager().isStopSaves())
        {
            guiBuilder.getTemplateChangesManager().setStopSaves(true);
            back = true;
        }
        
        WComponentContext componentContext = editableComponent.getComponentContext();
        
        WContainer parent = WidgetUtils.getComponentParent(componentContext.getComponent(), guiBuilder.getWidget());
        LayoutHelper layoutHelper = parent == null ? null : guiBuilder.getViewer().getLayoutHelper(parent);
        
        String prop;
        try
        {
            prop = resizeComponent(editableComponent, resizeRectangle, layoutHelper);
        }
        finally
        {
            // Restores saves even when the resize throws.
            if (back) guiBuilder.getTemplateChangesManager().setStopSaves(false);
        }
        
        // A reported property triggers the builder's change handling. Otherwise a repaint is
        // enough to remove the drag rectangle.
        if (prop != null && !prop.isEmpty())
            guiBuilder.elementPropertyChanged(componentContext, prop);        
        else
            editableComponent.gbWorkPane.repaint();
    }

    /**
     * Builds the new frame from the component's bounds in work-pane coordinates. Edges whose flag
     * is 0 stay fixed. With east set, the right edge becomes bounds.x plus delta.x; with west set,
     * the left edge becomes bounds.x plus delta.x. For example, with bounds x 10 and width 50, an
     * east handle and delta.x 80, the right edge moves from 60 to 90.
     */
    private void evaluateResizeRectangle()
    {
        Point mousePointInWorkPane = editableComponent.gbWorkPane.getPoint();
        snapToGridIfNeeded(mousePointInWorkPane);
        
        Point delta = evaluateMouseDelta(mousePointInWorkPane);

        Rectangle boundsInWorkPane = SwingUtilities.convertRectangle(editableComponent.getParent(), editableComponent.getBounds(), editableComponent.gbWorkPane);
        
        Point p1 = new Point();
        Point p2 = new Point();

        p1.x = boundsInWorkPane.x + west * delta.x;
        p1.y = boundsInWorkPane.y + north * delta.y;
        p2.x = boundsInWorkPane.x + boundsInWorkPane.width + east * (delta.x - boundsInWorkPane.width);
        p2.y = boundsInWorkPane.y + boundsInWorkPane.height + south * (delta.y - boundsInWorkPane.height);
        
        // Shift forces the aspect ratio to be kept. A component can also require this permanently
        // through isResizeProportionally.
        boolean preserveAspectRatio = (editableComponent.gbWorkPane.getModifiers() & InputEvent.SHIFT_DOWN_MASK) != 0;
        boolean symmetricResize = (editableComponent.gbWorkPane.getModifiers() & InputEvent.ALT_DOWN_MASK) != 0;
        
        if (preserveAspectRatio || editableComponent.getComponentContext().getComponent().isResizeProportionally())
            tweakPointsToPreserveAspectRatio(p1, p2, boundsInWorkPane.getWidth(), boundsInWorkPane.getHeight());

        if (symmetricResize)
        {
            // With Alt, the frame is mirrored around the original center. For an east-only handle
            // the corner x is p2.x. For a north-only handle the corner x is max(0, p1.x), which is
            // the unchanged left edge, so the width stays the same.
            resizeRectangle.setFrameFromCenter(boundsInWorkPane.getCenterX(), boundsInWorkPane.getCenterY(), Math.max(west * p1.x + east * p2.x, p1.x), Math.max(north * p1.y + south * p2.y, p1.y));
        }
        else
        {
            resizeRectangle.setFrameFromDiagonal(p1, p2);
        }
    }

    /**
     * Recomputes one coordinate from the other side's extent, using the original width to height
     * ratio. For example, with bounds 200 by 100, a north drag that makes the height 150 sets p1.x
     * to p2.x minus 300. The int cast truncates.
     */
    private void tweakPointsToPreserveAspectRatio(Point p1, Point p2, double aspectX, double aspectY)
    {
        // Matches the north and north-west handles, which have no east flag, and the south-west
        // handle. These derive the left x from the height.
        if (north != 0 && east == 0 || (west & south) != 0)
        {
            p1.x = p2.x - (int)(aspectX / aspectY * (p2.y - p1.y));
        }
        else if (west != 0 && south == 0)
        {
            p1.y = p2.y - (int)(aspectY / aspectX * (p2.x - p1.x));
        }
        else if (south != 0 && west == 0 || (east & north) != 0)
        {
            p2.x = p1.x + (int)(aspectX / aspectY * (p2.y - p1.y));
        }
        else if (east != 0)
        {
            p2.y = p1.y + (int)(aspectY / aspectX * (p2.x - p1.x));
        }
    }
}
