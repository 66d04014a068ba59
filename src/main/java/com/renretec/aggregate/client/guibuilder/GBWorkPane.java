/*
 * A panel that hosts the template's main component and paints editing overlays on top of it: the
 * resize or insets rectangles with the handler's title, a floating comment, selection rectangles
 * for the selected nodes, and drag-and-drop suggestions. It holds editing state that mouse and
 * drag listeners set and read back: the active handler, the last mouse point in its own
 * coordinates, modifiers, the pressed event and the selected nodes. showSuggest picks one of four
 * suggestors by type. When the target changes it tears down the previous suggestor's paint helper
 * and cursor, then installs the new helper and drag cursor. initView must run once before use to
 * add the component and register listeners.
 */
package com.renretec.aggregate.client.guibuilder;

import com.renretec.aggregate.client.guibuilder.DNDVariantsSuggestor.SuggestParameters;
import com.renretec.aggregate.client.guibuilder.TemplateResourcesTreeModel.TemplateResourceNode;
import com.renretec.aggregate.client.guibuilder.editableComponent.EditableComponent;
import com.renretec.aggregate.client.guibuilder.editableComponent.EditableComponentHandler;
import com.renretec.aggregate.client.guibuilder.layout.LayoutHelper;
import com.renretec.aggregate.client.guibuilder.renderers.AbstractEditorRenderer;
import com.renretec.aggregate.client.guibuilder.renderers.PanelWithPaintHelper.PaintHelper;
import com.renretec.aggregate.client.util.SystemColors;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.widget.WGridConstraints;
import com.renretec.aggregate.common.widget.WidgetComponentFactory;
import com.renretec.aggregate.common.widget.WidgetUtils;
import com.renretec.aggregate.common.widget.component.WContainer;
import com.renretec.aggregate.common.widget.component.WRootPanel;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.runtime.util.WidgetComponentRendererUtilities;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

public class GBWorkPane extends JPanel
{
    /**
     * Values accepted by showSuggest to choose which suggestor handles the current drag.
     */
    public static final int CELL_EXTENSION_SUGGESTOR = 1;
    public static final int COLS_ROWS_ADDITION_SUGGESTOR = 2;
    public static final int CELL_OCCUPATION_SUGGESTOR = 3;
    public static final int ABSOLUTE_LAYOUT_SUGGESTOR = 4;
	/**
	 * Last cursor spread over a component tree; being static it is shared by every pane, and a
	 * repeated call with the same Cursor object returns at once.
	 */
	private static Cursor allComponentsCursor;
    protected static Cursor DEFAULT_CURSOR = new Cursor(Cursor.DEFAULT_CURSOR);
	private final GUIBuilder guiBuilder;

    /**
     * Sets the cursor on the start component and recursively on all its descendants, skipping any
     * JSplitPane together with everything inside it. The check is by identity, so an equal but
     * distinct Cursor object is applied again.
     */
    protected static void setAllComponentsCursor(Component startComponent, Cursor c)
	{
        if (allComponentsCursor == c) return;
        
        if (!(startComponent instanceof JSplitPane))
		{
            startComponent.setCursor(c);
            if (startComponent instanceof Container)
            {
                Component[] children = ((Container)startComponent).getComponents();
                for (Component aChildren : children) applyCursor(aChildren, c);
            }
		}
        // Recorded even when the start component is a split pane and nothing changed, so a later
        // call with the same cursor is skipped.
        allComponentsCursor = c;
	}

    private static void applyCursor(Component comp, Cursor c)
    {
        if (comp instanceof JSplitPane) return;
        comp.setCursor(c);
        if (comp instanceof Container)
        {
            for (Component child : ((Container)comp).getComponents()) applyCursor(child, c);
        }
    }

	private final SizeInsetsEditingListener sizeInsetsEditingListener = new SizeInsetsEditingListener(this);
    private final ColsRowsAdditionSuggestor colsRowsAdditionSuggestor = new ColsRowsAdditionSuggestor(this);    
    private final CellExtensionSuggestor cellExtensionSuggestor = new CellExtensionSuggestor(this);
    private final CellOccupationSuggestor cellOccupationSuggestor = new CellOccupationSuggestor();
    /**
     * One helper serves the cell-extension, cols/rows-addition and absolute-layout suggestors
     * because it draws whichever suggestor is current at paint time.
     */
    private final PaintHelper cellPaintHelper = new PaintHelper()
            {
                @Override
                public void paint(Graphics g)
                {
                    if (lastSuggestor != null)
                        lastSuggestor.drawSuggest(g);
                }
            };
    private final DNDVariantsSuggestor absoluteLayoutSuggestor = new AbsoluteLayoutSuggestor(this);
    /**
     * removeSuggestion replaces this map with a new empty one rather than clearing it, so a map
     * obtained earlier from getImageMap keeps its entries.
     */
    private Map<String,BufferedImage> imageMap = new HashMap<String,BufferedImage>();
    private EditableComponentHandler handler;
    /**
     * Last mouse position in this pane's coordinates; while a handler is set it is where the
     * handler's title comment is drawn.
     */
    private Point point;
	private MouseEvent mousePressedEvent = null;
    private LayoutHelper layoutHelper;
	/**
	 * Insertion order decides which component findEditableComponentWithActiveHandler finds first
	 * and the order in which overlays are drawn.
	 */
	private Set<TemplateResourceNode> selectedNodes = new LinkedHashSet<TemplateResourceNode>();
    /**
     * Suggestor chosen by the latest showSuggest; non-null parameters on it mean its paint helper
     * and cursor are currently installed.
     */
    private DNDVariantsSuggestor lastSuggestor;
    private String commentToDraw;
    private Point commentPoint;
    private int modifiers = 0;
    /**
     * Set when an earlier suggestion was torn down, so a following showSuggest that decides not to
     * suggest still repaints once to erase it.
     */
    private boolean repaintSuggest;
    
    public GBWorkPane(GUIBuilder guiBuilder)
    {
		this.guiBuilder = guiBuilder;
    }
    
    /**
     * Resets the cursor only if the suggestor still has parameters, then lets it remove its
     * suggestion and forgets it; a pending comment is dropped as well.
     */
    public void removeSuggestion()
    {
        imageMap = new HashMap<String,BufferedImage>();
        if (lastSuggestor != null)
        {
            if (lastSuggestor.getParameters() != null)
            {
                GBWorkPane.setAllComponentsCursor(GBWorkPane.this, GBWorkPane.DEFAULT_CURSOR);
            }
            lastSuggestor.removeSuggest();
            lastSuggestor = null;
            repaint();
        }
        if (commentToDraw != null)
        {
            commentToDraw = null;
            repaint();
        }
    }
    
    /**
     * Requires the viewer's main template component to exist; it is laid out in a grid bag using
     * the root panel's default grid constraints.
     */
    public void initView()
    {
        setBackground(SystemColors.CONTROL.darker());
        setLayout(new GridBagLayout());
        WGridConstraints cs = (WGridConstraints) WidgetUtils.getComponentDefaultConstraints(WidgetComponentFactory.get(WRootPanel.class).getKey(), WContainer.LAYOUT_GRID);
        add(guiBuilder.getViewer().getMainTemplateComponent(), WidgetComponentRendererUtilities.convertConstraintsToGridBag(cs));
        addMouseListener(sizeInsetsEditingListener);
        addMouseMotionListener(sizeInsetsEditingListener);             
        // The default DragSource is shared by the whole JVM, so this listener is removed, together
        // with the window listener itself, when the main frame is closed.
        final DragSourceAdapter dListener = new WorkPaneDragSourceAdapter(this);
        DragSource.getDefaultDragSource().addDragSourceListener(dListener);
        guiBuilder.getMainFrame().addWindowListener(new WindowAdapter()
            {
                @Override
                public void windowClosed(WindowEvent e)
                {
                    guiBuilder.getMainFrame().removeWindowListener(this);
                    DragSource.getDefaultDragSource().removeDragSourceListener(dListener);
                }                
            });        
    }
	
    public MouseEvent getMousePressedEvent()
	{
		return mousePressedEvent;
	}
    
	public void setMousePressedEvent(MouseEvent e)
	{
		mousePressedEvent = e;
	}
	
	public void addSelectedNode(TemplateResourceNode node)
	{
		if (node != null) selectedNodes.add(node);
		repaint();
	}
	
	public void setSelectedNode(TemplateResourceNode node)
	{
		// A new set replaces the old one instead of clearing it, so a set handed out earlier by
		// getSelectedNodes keeps its content; a null node leaves the selection empty.
		selectedNodes = new LinkedHashSet<TemplateResourceNode>();
		if (node != null) selectedNodes.add(node);
		repaint();
	}
	
	/**
	 * Converts from the event's source component into this pane's coordinates so the painting code
	 * can use the point directly.
	 */
	public void setPointAndModifiers(MouseEvent e)
    {
        point = SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), this);
        modifiers = e.getModifiersEx();
    }
	
    public EditableComponentHandler getHandler()
    {
        return handler;
    }

    public void setHandler(EditableComponentHandler handler)
    {
        this.handler = handler;
    }

    public Point getPoint()
    {
        return point;
    }
    
    public int getModifiers()
    {
        return modifiers;
    }

    public SizeInsetsEditingListener getSizeInsetsEditingListener()
	{
		return sizeInsetsEditingListener;
	}

    /**
     * Overlays are drawn after normal painting so they sit above the children: first the resize or
     * insets suggestion, then the comment, then the selection handles.
     */
    @Override
	public void paint(Graphics g)
	{
		super.paint(g);
        if (handler != null && point != null)
            drawResizeInsetsSuggestion(g);
        if (commentToDraw != null)
            drawComment(commentToDraw, g, commentPoint);
		if (selectedNodes.size() > 0)
		{
			// Keeps the smallest inset and resize handler type sets by size, not their
			// intersection, so all selected components draw the same set. Example: sets of 4 and 8
			// types keep the 4-type set; on equal sizes the first node's set stays.
			Set<Integer> insetTypes = null;
            Set<Integer> resizeTypes = null;
			List<AbstractEditorRenderer> renderers = new LinkedList<AbstractEditorRenderer>();
			
			for	(TemplateResourceNode el : selectedNodes)
			{
				WComponentContext wContext = guiBuilder.getViewer().getComponentContextByName(el.getResource().getID());
				
				AbstractEditorRenderer renderer = guiBuilder.getComponentRenderer(wContext);

				if (renderer != null)
				{
					renderers.add(renderer);
					
					Set<Integer> set1 = renderer.getEditableComponent().getInsetsHandlerTypes();
					if (insetTypes == null || insetTypes.size() > set1.size())
					{
						insetTypes = set1;
					}
                    Set<Integer> set2 = renderer.getEditableComponent().getResizeHandlerTypes();
					if (resizeTypes == null || resizeTypes.size() > set2.size())
					{
						resizeTypes = set2;
					}
				}
			}

            for	(AbstractEditorRenderer renderer : renderers)
			{
                // Components not visible within the builder's widget are not drawn, though their
                // handler sets still took part in choosing the minimum above.
                if (renderer != null && WidgetUtils.isComponentVisible(renderer.getComponent(), guiBuilder.getWidget())) 
                {
                    renderer.getEditableComponent().drawSelectionRects(this, g, insetTypes, resizeTypes);                    
                }
			}
		}
	}
    
    /**
     * Returns the first selected node's editable component whose handler of the active handler's
     * type is that very handler object, or null when none matches; every selected node is expected
     * to have a renderer.
     */
    public EditableComponent findEditableComponentWithActiveHandler()
    {
        for (TemplateResourceNode el : getSelectedNodes())
        {
            EditableComponent ec = getGuiBuilder().getComponentRenderer(el.getResource().getID()).getEditableComponent();
            if (ec.getHandlerByType(getHandler()) == getHandler())
                return ec;
        }
        return null;
    }
    
    /**
     * Draws text on a 70% opaque white box placed 10 px right of the point and shifted to stay
     * inside the clip. A leading <html> is stripped and the rest is split at each <br>, one label
     * per line, to size the box; the lines go through drawString, so any other tag appears
     * literally.
     */
    public void drawComment(String comment, Graphics g, Point point)
    {
        if (comment != null)
        {
            Dimension d = new Dimension(0,0);
            List<JLabel> labs = new LinkedList<JLabel>();
            if (comment.startsWith("<html>"))
            {
                comment = comment.substring(6);
                String[] strs = comment.split("<br>");
                for (String st:strs)
                {
                    JLabel l = new JLabel(st);
                    labs.add(l);
                    if (d.width < l.getPreferredSize().width)
                        d.width = l.getPreferredSize().width;
                    d.height += l.getPreferredSize().height;
                }
            }
            else
            {
                JLabel l = new JLabel(comment);
                labs.add(l);
                d = l.getPreferredSize();
            }
            // startY is the text baseline and the box is filled from startY-10. Example: point
            // (100, 50) with a 60-wide label and a clip 120 wide from x 0 gives startX 110 and
            // maxX 170, which overflows, so startX becomes 110-170+120 = 60.
            long startX = point.x+10;
            long startY = point.y-10;
            long maxX = startX+Math.round(d.getWidth());
            long maxY = startY+Math.round(d.getHeight());
            if (g.getClipBounds().x + g.getClipBounds().getWidth() < maxX)
            {
                long desiredX = startX-maxX+Math.round(g.getClipBounds().x + g.getClipBounds().getWidth());
                startX = desiredX > 0 ? desiredX : 0;
            }
            if (g.getClipBounds().y + g.getClipBounds().getHeight() < maxY)
            {
                long desiredY = startY-maxY+Math.round(g.getClipBounds().y + g.getClipBounds().getHeight());
                startY = desiredY > 0 ? desiredY : 0;
            }
            // Clamps to the clip's left edge and keeps the box top, startY-10, at or below the
            // clip's top.
            if (startX < g.getClipBounds().x)
                startX = g.getClipBounds().x;
            if (startY < g.getClipBounds().y+10)
                startY = g.getClipBounds().y+10;
            // Separate Graphics copies keep the translucent composite and colours off the caller's
            // Graphics, and the text uses its own opaque copy.
            Graphics2D g1 = (Graphics2D) g.create();
            g1.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, .7f));
            g1.setColor(Color.WHITE);
            g1.fillRect((int)startX, (int)startY-10, d.width, d.height);
            Graphics2D g2=(Graphics2D) g.create();
            g2.setColor(Color.RED.darker());
            for (JLabel l:labs)
            {
                g2.drawString(l.getText(), (int)startX, (int)startY);
                startY += l.getPreferredSize().height;
            }
        }
    }
    
    /**
     * The cell-occupation suggestor gets a null paint helper, while the other three share
     * cellPaintHelper.
     */
    public void showSuggest(int suggestorType, SuggestParameters params)
    {
        DNDVariantsSuggestor suggestor = null;
        PaintHelper helper = null;
        switch (suggestorType)
        {
        case CELL_EXTENSION_SUGGESTOR:
            suggestor = cellExtensionSuggestor;
            helper = cellPaintHelper;
            break;
        case COLS_ROWS_ADDITION_SUGGESTOR:
            suggestor = colsRowsAdditionSuggestor;
            helper = cellPaintHelper;
            break;
        case CELL_OCCUPATION_SUGGESTOR:
            suggestor = cellOccupationSuggestor;
            break;
        case ABSOLUTE_LAYOUT_SUGGESTOR:
            helper = cellPaintHelper;
            suggestor = absoluteLayoutSuggestor;
            break;
        }
        // An active earlier suggestion is torn down only when the suggestor changes or the dragged
        // child or target component differ by identity. The same pair keeps its helper and cursor,
        // and decideToSuggest updates it.
        if (lastSuggestor != null && lastSuggestor.getParameters() != null)
        {
            if (suggestor != lastSuggestor || !(lastSuggestor.getParameters().getChild() == params.getChild() && lastSuggestor.getParameters().getComponent() == params.getComponent()))
            {
                lastSuggestor.getParameters().getComponent().setPaintHelper(null);
                repaintSuggest = true;
                lastSuggestor.setParameters(null);
                GBWorkPane.setAllComponentsCursor(GBWorkPane.this, GBWorkPane.DEFAULT_CURSOR);
            }
        }
        lastSuggestor = suggestor;
        // When decideToSuggest returns true the suggestor must have its parameters set, since they
        // are read right after.
        if (lastSuggestor.decideToSuggest(params))
        {
            lastSuggestor.getParameters().getComponent().setPaintHelper(helper);
            GBWorkPane.setAllComponentsCursor(GBWorkPane.this, lastSuggestor.getParameters().getDndCursor());
            repaint();
        }
        else if (repaintSuggest)
        {
            repaint();
            repaintSuggest = false;
        }
    }
    
    public void setRepaintSuggest(boolean repaintSuggest)
    {
        this.repaintSuggest = repaintSuggest;
    }

	public GUIBuilder getGuiBuilder() 
	{
		return guiBuilder;
	}

	public Set<TemplateResourceNode> getSelectedNodes()
	{
		return selectedNodes;
	}
	
	public void setSelectedNodes(Set<TemplateResourceNode> selectedNodes) 
	{
		this.selectedNodes = selectedNodes;
	}

	public void removeSelectionFromNode(TemplateResourceNode node) 
	{
		selectedNodes.remove(node);
	}
    
    /**
     * Only stores the comment and its point converted into this pane's coordinates; it appears on
     * the next paint, and a null comment stops it being drawn.
     */
    public void shouldShowComment(String comment, Point point, Component sourceComponent)
    {
        commentToDraw = comment;
        commentPoint = SwingUtilities.convertPoint(sourceComponent, point, this);
    }
    
    /**
     * Tries the component's own renderer and then its direct parent's only, returning null when
     * neither has one.
     */
    public WComponentContext getComponentContext(Component comp)
    {
        AbstractEditorRenderer rend = getGuiBuilder().getViewer().getCorrespondingRenderer(comp);
        if (rend == null)
        {
            // Fall back to the renderer of the parent component
            rend = getGuiBuilder().getViewer().getCorrespondingRenderer(comp.getParent());
            if (rend == null)
                return null;
        }
        return rend.getComponentContext();
    }

    public Map<String, BufferedImage> getImageMap()
    {
        return imageMap;
    }
    
    /**
     * For each selected node, draws the resize rectangle of its handler of the active type, or
     * logs a warning when the node has none, then draws the handler's title at the mouse point.
     */
    private void drawResizeInsetsSuggestion(Graphics g)
    {
        for(TemplateResourceNode ctx: selectedNodes)
        {
            AbstractEditorRenderer componentRenderer = guiBuilder.getComponentRenderer(ctx.getResource().getID());
            EditableComponentHandler handlerByType = componentRenderer.getEditableComponent().getHandlerByType(handler);
            if (handlerByType != null)
            {
                handlerByType.drawResizeRect(g);
            }
            else
                Log.GUIBUILDER.warn("Can't find handler by type: " + handler);
        }   
        drawComment(handler.getTitle(), g, point);
    }

    public LayoutHelper getLayoutHelper()
    {
        return layoutHelper;
    }

    public void setLayoutHelper(LayoutHelper layoutHelper)
    {
        this.layoutHelper = layoutHelper;
    }
}
