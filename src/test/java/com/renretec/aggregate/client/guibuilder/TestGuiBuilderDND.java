/*
 * GUI-level drag-and-drop tests for the GUI builder that drive real mouse and keyboard input
 * through an Abbot-based AGRobot and check the resulting widget model. Each test sets up a
 * template, drags from the palette, entity selector, resources tree or work area, drops on a
 * component or tree row, then waits for the asynchronous model update before asserting on
 * children, layout constraints, bindings or rendered pixels. The shared robot, the builder
 * inherited from the base class and the drag/drop helpers at the bottom carry all input. Drags
 * always go through dragComponent or dragRow before a matching drop, and modifier keys are
 * released in finally blocks so that later input is not affected.
 */
package com.renretec.aggregate.client.guibuilder;

import abbot.tester.ComponentLocation;

import com.jidesoft.docking.DockableFrame;
import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.client.gui.dialog.DataTableEditorDialog;
import com.renretec.aggregate.client.guibuilder.editableComponent.EditableComponent;
import com.renretec.aggregate.client.guibuilder.renderers.AbstractEditorRenderer;
import com.renretec.aggregate.common.binding.ExtendedBinding;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.tests.Condition;
import com.renretec.aggregate.common.tests.TestUtils;
import com.renretec.aggregate.common.widget.WAbsoluteConstraints;
import com.renretec.aggregate.common.widget.WGridConstraints;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.chart.mixed.WMixedXYChart;
import com.renretec.aggregate.common.widget.chart.xy.WXYLineChart;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.component.WContainer;
import com.renretec.aggregate.common.widget.component.WLabel;
import com.renretec.aggregate.common.widget.component.WPanel;
import com.renretec.aggregate.common.widget.component.WRootPanel;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.context.WContainerContext;
import com.renretec.aggregate.common.widget.context.WLabelContext;
import com.renretec.aggregate.common.widget.runtime.TestWidgets;
import com.renretec.aggregate.component.entityselector.EntityNode;
import com.renretec.aggregate.component.entityselector.EntitySelector;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.JTree;

public class TestGuiBuilderDND extends BaseGUIBuilderTest
{
        
    /**
     * Real-event robot shared by every test and helper; it is created once per instance in the
     * constructor.
     */
    private AGRobot robot;
    
    /**
     * Short pause passed to robot.delay between a click and the next gesture, giving the GUI time
     * to react.
     */
    private static final int LITTLE = 300;
    
    /**
     * Longer pause used after dropping one chart onto another, before polling for the merge
     * result.
     */
    private static final int LONG = 1300;
    
    private static final String PANEL1 = "panel1"; 
    
    private static final int DX = 5;
    
    private static final int DY = 6;
    
    private static final String MIXED_CHART1 = "mixedChart1";
    
    private static final String LINE_CHART1 = "lineChart1"; 
    
    /**
     * The checked AWTException from robot creation is rethrown unchecked, so the no-argument
     * constructor itself declares nothing.
     */
    public TestGuiBuilderDND()
    {
        super();
        try
        {
            robot = createRobot();
        }
        catch (AWTException e1)
        {
            throw new IllegalStateException(e1);
        }
    }
    
    /**
     * Template fixture for this class; tests such as testResize and testCloneComponent look up
     * label1 and label2 without opening their own template.
     */
    protected WidgetTemplate widgetTemplate()
    {
        return createWidgetWith2Labels();
    }

    /**
     * Drags the first palette entry onto the main template area and checks both the drop feedback
     * colour and the absolute position of the created label.
     */
    public void testAddNewLabelByDrag() throws AWTException, InterruptedException, InvocationTargetException
    {
        // Path to the first palette button: Palette frame, first tab of its tabbed pane, the
        // scroll pane's viewport toolbar, then the toolbar's first child.
        DockableFrame palette = builder.getDockableHolder().getDockingManager().getFrame("Palette");
        JScrollPane sp = (JScrollPane) (((JTabbedPane) palette.getContentPane().getComponent(0)).getComponentAt(0));
        JToolBar compsBar1 = (JToolBar) sp.getViewport().getComponent(0);
        Component comp1 = compsBar1.getComponent(0);
        JComponent mc = builder.getViewer().getMainTemplateComponent();
        try 
        {
            dragComponent(comp1);
            // Hovers at (60,20) inside the main component without releasing, so the drop indicator
            // is painted while the pixel is sampled.
            robot.dragOver(mc, 60, 20);
            Robot awtRobot = new Robot();
            Point location = mc.getLocationOnScreen();
            // Samples the screen pixel at (40,10) in component coordinates, that is (60-20,
            // 20-10); a darker green there is taken as the drop feedback.
            int x = location.x + 60 - 20;
            int y = location.y + 20 - 10;
            Color color = awtRobot.getPixelColor(x, y);
            assertEquals(Color.GREEN.darker(), color);
        }
        finally
        {
            // Dropping in finally means the mouse button is released even when the colour
            // assertion fails, so no drag stays in progress for later tests.
            robot.drop(mc, 60, 20);
        }
        
        robot.delay(300);
        
        // The dropped palette item becomes a third label next to the template's two, hence the
        // name label3.
        WComponentContext lab3 = getComponentContext("label3");
        assertNotNull(lab3);
        
        WContainerContext<WComponentContext, WContainer> root = builder.getViewer().getParentContext(lab3);
        WAbsoluteConstraints cs = (WAbsoluteConstraints) ((WContainer) root.getComponent()).getChildConstraints(lab3.getComponent());
        // The stored position is the drop point (60,20) shifted by (-20,-10), matching the pixel
        // probed during the drag.
        assertEquals(10, cs.getY());
        assertEquals(40, cs.getX());       
    }
    
    /**
     * Stress test that drags label1 around 100 times and fails fast if the editable component
     * stops accepting input, which would indicate a hung drag-and-drop.
     */
    public void testChangePositionByDrag() throws Exception
    {   
        robot.click(getRenderer("label1").getEditableComponent());
        waitForPropertiesEditor(builder);
        // Corner targets in the root renderer's production component; i counts down, so i%4 visits
        // them as 0,3,2,1, e.g. i=100 goes to (255,55) and i=99 to (55,55).
        final Point[] points = new Point[]{new Point(255, 55), new Point(255, 255), new Point(55, 255), new Point(55, 55)};
        for (int i = 100; i > 0; i--)
        {
            // The renderer is fetched again on every pass because each move may replace the
            // editable component.
            final EditableComponent editableComponent = getRenderer("label1").getEditableComponent();
            if (!robot.isReadyForInput(editableComponent))
            {
                throw new Exception("DnD hangs");
            }
            // Press, drag over and release are split with 100 ms delays so each step is delivered
            // as a separate real mouse event.
            robot.mousePress(editableComponent);
            robot.delay(100);
            robot.dragOver(getRenderer("").getProduction(), points[i % 4].x, points[i % 4].y);
            robot.delay(100);
            robot.mouseRelease();
            robot.delay(100);
        }
    }
    
    /**
     * Drags an entity tree row onto the work area, confirms the bindings dialog, and checks which
     * contexts the created bindings point at.
     */
    public void testDragFromEntitySelector() throws Exception
    {
        DockableFrame esf = builder.getDockableHolder().getDockingManager().getFrame("entitySelector");
        EntitySelector es = (EntitySelector) esf.getContentPane().getComponent(0);        
        final EntityNode root = (EntityNode) es.getTree().getModel().getRoot();
        // The tree fills in asynchronously; row 3 can only be dragged after the root has more than
        // three children.
        Condition cond = new Condition()
        {
            public boolean check()
            {
                return root.getChildCount() > 3;
            }        
        };
        if (!TestUtils.wait(500, 80, cond))
        {
            fail("Drop suggestion didn't appeared as expected on root panel");
        }
        JComponent mc = builder.getViewer().getMainTemplateComponent();
        // The later assertion expects dragged row 3 to match the root's child at index 2.
        dragRow(es.getTree(), 3);        
        dropToComponent(mc);
        // Success needs both the dialog window and its embedded data table editor, because onOk is
        // called on that dialog next.
        cond = new Condition()
        {
            public boolean check()
            {
                DataTableEditorDialog dialog = getDialog();
                return (dialog != null && dialog.getDataTableEditor() != null);
            }           
        };
        if (!TestUtils.wait(1000, 80, cond))
        {
            fail("Bindings creation dialog didn't appear. Or embedded DTE wasn't added.");
        }
        DataTableEditorDialog dialog = getDialog();
        dialog.onOk();
        cond = new Condition()
        {
            public boolean check()
            {
                return builder.getWidget().getBindings().size() > 0;
            }            
        };
        if (!TestUtils.wait(500, 80, cond))
        {
            fail("Bindings wasn't created");
        }        
        // Binding 0 must reference the dragged entity's context and binding 1 the label2
        // component.
        List<ExtendedBinding> bindings = this.builder.getWidget().getBindings();
        Reference ref = bindings.get(0).getBinding().getReference();
        assertEquals(((EntityNode) root.getChildAt(2)).getContextName(), ref.getContext());
        ref = bindings.get(1).getBinding().getReference();
        assertEquals("label2", ref.getContext());
    }
 
    /**
     * Moves label1 from the work area onto tree row 2, expected to be panel1, so label1 leaves the
     * root and becomes panel1's only child.
     */
    public void testDragFromWorkFormToTree() throws Exception
    {
        runWidgetWithEmbeddedPanel(builder);
        waitForPropertiesEditor(builder);
        EditableComponent label1Render = getRenderer("label1").getEditableComponent();
        dragComponent(label1Render);
        ResourcesTree tree = builder.getResourcesFrame().getResTree();
        dropToRow(tree, 2);
        Condition cond = new Condition()
        {
            public boolean check()
            {
                // Root must end up with exactly one child, the panel, which proves label1 was
                // moved rather than copied.
                if (builder.getWidget().getRootPanel().getChildren().size() == 1)
                {
                    WContainer pan = (WContainer) builder.getWidget().getRootPanel().getChildren().get(0);
                    return pan.getChildren().size() == 1;
                }
                return false;
            }
        };
        if (!TestUtils.wait(300, 30, cond))
        {
            fail("There should be 1 child component in root. And it's child is panel wich containes one child.");
        }
        WContainer pan = (WContainer) builder.getWidget().getRootPanel().getChildren().get(0);
        WComponent lab = (WComponent) pan.getChildren().get(0);
        assertEquals("label1", lab.getName());
    }
    
    /**
     * Same expected outcome as the work-area variant, but the source is tree row 1 instead of the
     * rendered label.
     */
    public void testDragFromTreeToTree() throws Exception
    {
        runWidgetWithEmbeddedPanel(builder);
        waitForPropertiesEditor(builder);
        ResourcesTree tree = builder.getResourcesFrame().getResTree();
        dragRow(tree, 1);
        dropToRow(tree, 2);   
        Condition cond = new Condition()
        {
            public boolean check()
            {
                if (builder.getWidget().getRootPanel().getChildren().size() == 1)
                {
                    WContainer pan = (WContainer) builder.getWidget().getRootPanel().getChildren().get(0);
                    return pan.getChildren().size() == 1;
                }
                return false;
            }
        };
        if (!TestUtils.wait(800, 70, cond))
        {
            fail("There should be 1 child component in root. And it's child is panel wich containes one child.");
        }
        WContainer pan = (WContainer) builder.getWidget().getRootPanel().getChildren().get(0);
        WComponent lab = (WComponent) pan.getChildren().get(0);
        assertEquals("label1", lab.getName());
    }
    
    /**
     * Holding Ctrl during the drag clones instead of moving, so label1 stays in place and panel1
     * gains a copy.
     */
    public void testCloneByDNDWithCtrl() throws Exception
    {
        runWidgetWithEmbeddedPanel(builder);
        waitForPropertiesEditor(builder);
        EditableComponent label1Render = getRenderer("label1").getEditableComponent();
        try
        {
            robot.keyPress(KeyEvent.VK_CONTROL);
            dragComponent(label1Render);
            ResourcesTree tree = builder.getResourcesFrame().getResTree();
            dropToRow(tree, 2);           
        }
        finally
        {
            // Released in finally so Ctrl is never left pressed for the rest of the run.
            robot.keyRelease(KeyEvent.VK_CONTROL);  
        }
        final WContainer pan1 = (WContainer) getComponentContext("panel1").getComponent();
        Condition cond = new Condition()
        {
            public boolean check()
            {
                return pan1.getChildren().size() == 1;
            }
        };
        if (!TestUtils.wait(300, 30, cond))
        {
            fail("There should be 1 child component in root. And it's child is panel wich containes one child.");
        }
        // The copy is matched to the original by label text, since it is a separate component.
        WLabel labAdded = (WLabel) pan1.getChildren().get(0);
        WLabel lab = (WLabel) getComponentContext("label1").getComponent();
        assertEquals(lab.getText(), labAdded.getText());
    }
    
    /**
     * Dropping label1 onto the middle of label2 in a grid root wraps both labels in a newly
     * created panel.
     */
    public void testIndirectPanelCreation() throws Exception
    {
        twoLabelsInGrid(builder);
        waitForPropertiesEditor(builder);
        AbstractEditorRenderer lab2Rend = getRenderer("label2");
        AbstractEditorRenderer lab1Rend = getRenderer("label1");
        dragComponent(lab1Rend.getEditableComponent());
        robot.drop(lab2Rend.getEditableComponent(), 50, 50);
        Condition cond = new Condition()
        {
            public boolean check()
            {
                if (builder.getWidget().getRootPanel().getChildren().size() == 1)
                {                    
                    WComponent child1 = (WComponent) builder.getWidget().getRootPanel().getChildren().get(0);
                    // The single remaining root child must have key "panel" before it is cast to
                    // WPanel.
                    if ("panel".equals(child1.getKey()))
                    {
                        WPanel panel = (WPanel) builder.getWidget().getRootPanel().getChildren().get(0);
                        List<WComponent> panChildren = ((WContainer) panel).getChildren();
                        return panChildren.size() == 2;
                    }
                }
                return false;
            }           
        };
        if (!TestUtils.wait(600, 70, cond))
        {
            fail("There should appear single child panel in root component. This panel component should have 2 children.");
        }
        WPanel panel = (WPanel) builder.getWidget().getRootPanel().getChildren().get(0);
        List<WComponent> panChildren = ((WContainer) panel).getChildren();
        // Inside the new panel, label2 keeps index 0 and label1 is appended at index 1, but label1
        // takes grid cell (0,0) and label2 cell (1,1).
        WComponent newLab2 = panChildren.get(0);
        assertEquals("label2", newLab2.getName());
        WComponent newLab1 = panChildren.get(1);
        assertEquals("label1", newLab1.getName());
        
        WGridConstraints cs1 = (WGridConstraints) panel.getChildConstraints(newLab1);
        assertEquals(0, cs1.getGridx());
        assertEquals(0, cs1.getGridy());
        
        WGridConstraints cs2 = (WGridConstraints) panel.getChildConstraints(newLab2);
        assertEquals(1, cs2.getGridx());
        assertEquals(1, cs2.getGridy());
    }
    
    /**
     * Dropping label1 near the left edge of label2, at (5,75), inserts a new grid cell in the root
     * instead of creating a panel: label1 at (0,0) and label2 moved to (1,0).
     */
    public void testCellAdditionByDND() throws Exception
    {
        twoLabelsInGrid(builder);
        waitForPropertiesEditor(builder);
        AbstractEditorRenderer lab1Rend = getRenderer("label1");
        AbstractEditorRenderer lab2Rend = getRenderer("label2");
        dragComponent(lab1Rend.getEditableComponent());
        robot.drop(lab2Rend.getEditableComponent(), 5, 75);
        robot.delay(300);
        
        WLabelContext lab1 = (WLabelContext) getComponentContext("label1");
        WLabelContext lab2 = (WLabelContext) getComponentContext("label2");
        WRootPanel root = builder.getWidget().getRootPanel();
        WGridConstraints cs1 = (WGridConstraints) root.getChildConstraints(lab1.getComponent());
        assertEquals(0, cs1.getGridx());
        assertEquals(0, cs1.getGridy());
        WGridConstraints cs2 = (WGridConstraints) root.getChildConstraints(lab2.getComponent());
        assertEquals(1, cs2.getGridx());
        assertEquals(0, cs2.getGridy());
    }
    
    /**
     * Drops a line chart onto a mixed chart and expects the line chart to be absorbed: fewer
     * variables, a single root child and a changed rendering.
     */
    public void testDropChartToMixedChart() throws Exception
    {           
        WidgetTemplate wt = new WidgetTemplate();
        WMixedXYChart mixed = new WMixedXYChart(MIXED_CHART1);
        WXYLineChart lineChart = new WXYLineChart(LINE_CHART1);
        WRootPanel root = wt.getRootPanel();
        WGridConstraints cs1 = new WGridConstraints(0, 0);
        cs1.setFill(0);
        root.add(mixed, cs1);
        WGridConstraints cs2 = new WGridConstraints(0, 1);
        cs2.setFill(1);
        root.add(lineChart, cs2);
        wt.setRootPanel(root);
        builder.openTemplate(wt, true);        
        
        // The image snapshot is taken only after the mixed chart has a non-zero size; a zero-sized
        // renderer gives nothing to compare.
        Condition cond = new Condition()
        {            
            public boolean check()
            {
                AbstractEditorRenderer mixedRend = getRenderer(MIXED_CHART1);
                return (mixedRend.getEditableComponent().getWidth() > 0 && mixedRend.getEditableComponent().getHeight() > 0);
            }
        };
        if (!TestUtils.wait(500, 50, cond))
        {
            fail("Mixed chart was not still rendered");
        }
        AbstractEditorRenderer lineChartRend = getRenderer(LINE_CHART1);
        AbstractEditorRenderer mixedChartRend = getRenderer(MIXED_CHART1);
        WComponentContext lineChartCtx = getComponentContext(LINE_CHART1);
        WComponentContext mixedChartCtx = getComponentContext(MIXED_CHART1);
        BufferedImage oldLook = GUIEngineUtilities.createRendererImage(builder, mixedChartCtx);
        // The raster is cast to DataBufferByte, so the renderer image must be byte-backed; any
        // other buffer type throws ClassCastException.
        byte[] oldBytes = ((DataBufferByte) oldLook.getRaster().getDataBuffer()).getData();
        // Baseline variable count; once merged, the line chart context is expected to report fewer
        // variable definitions.
        final int varCountBefore = lineChartCtx.getVariableDefinitions().size();
        dragComponent(lineChartRend.getEditableComponent());
        dropToComponent(mixedChartRend.getEditableComponent());
        robot.delay(LONG);
        cond = new Condition()
        {            
            public boolean check()
            {
                int varCountAfter = getComponentContext(LINE_CHART1).getVariableDefinitions().size();
                return varCountBefore > varCountAfter;
            }
        };
        // The merge is slow, so this wait uses the longest timeout in the class, on top of the
        // LONG delay.
        if (!TestUtils.wait(1500, 250, cond))
        {
            fail("When chart becomes part of mixed chart it loses amount of variables");
        }        
        root = builder.getWidget().getRootPanel();        
        assertEquals(1, root.getChildren().size());
        BufferedImage newLook = GUIEngineUtilities.createRendererImage(builder, mixedChartCtx);
        byte[] curBytes = ((DataBufferByte) newLook.getRaster().getDataBuffer()).getData();
        // The byte arrays must differ, showing the mixed chart now draws the added series.
        assertFalse(Arrays.equals(curBytes, oldBytes));
    }
    
    /**
     * Drags the right edge of label1 while both labels are selected and expects the right inset of
     * both to change by the same amount.
     */
    public void testInsetsEditing() throws Exception
    {
        twoLabelsInGrid(builder);
        // Selects label1 and then adds label2, so the edge drag applies to both.
        builder.setSelectedResourceID("label1", false, true);
        builder.setSelectedResourceID("label2", true, false, true);
        waitForPropertiesEditor(builder);
        
        AbstractEditorRenderer lab1Rend = getRenderer("label1");
        // Grab point one pixel inside the right edge, a third of the height up from the bottom
        // plus 2; for a height of 50 this gives y = 50 - 16 - 2 = 32.
        int x = lab1Rend.getEditableComponent().getBounds().width - 1;
        int y = lab1Rend.getEditableComponent().getBounds().height - lab1Rend.getEditableComponent().getHeight() / 3 - 2;
        int dx = 11;
        robot.mouseMove(lab1Rend.getEditableComponent(), x, y);
        robot.mousePress(lab1Rend.getEditableComponent(), x, y);
        
        robot.mouseMove(lab1Rend.getEditableComponent(), x + dx, y);
        // Repaints the work pane before release so the drag is processed before the mouse goes up.
        builder.getWorkPane().repaint();
        robot.mouseRelease();                        
        
        robot.delay(LITTLE);        
        WComponentContext ctx = getComponentContext("label1");
        WGridConstraints cs = (WGridConstraints) builder.getWidget().getRootPanel().getChildConstraints(ctx.getComponent());
                
        WComponentContext ctx2 = getComponentContext("label2");
        WGridConstraints cs2 = (WGridConstraints) builder.getWidget().getRootPanel().getChildConstraints(ctx2.getComponent());
        // An 11 pixel drag yields a right inset of 10, i.e. dx - 1.
        int resultInset = dx - 1;
        
        assertEquals(resultInset, cs.getInsetsRight());        
        assertEquals(resultInset, cs2.getInsetsRight());        
    }
    
    /**
     * Clones label1 through its popup menu, checks the copy and its offset, undoes, then clones
     * again through the resources tree and expects an identical result.
     */
    public void testCloneComponent() throws InterruptedException, AWTException
    {
        JComponent labelComponent = getRenderer("label1").getProduction();
        robot.click(labelComponent);
        robot.delay(LITTLE);
        ComponentLocation loc1 = new ComponentLocation(labelComponent.getLocation());        
        robot.selectPopupMenuItem(labelComponent, loc1, Pres.get().getString("gbClone"));        
        WLabelContext lab1Ctx = (WLabelContext) getComponentContext("label1");
        WContainerContext<WComponentContext, WContainer> root = builder.getViewer().getParentContext((WComponentContext) lab1Ctx);
        // Clone is appended as the third root child, so it is read at index 2.
        assertEquals(3, ((WContainer) root.getComponent()).getChildren().size());
        WLabel newLab = (WLabel) ((WContainer) root.getComponent()).getChildren().get(2);
        assertEquals(((WLabel)lab1Ctx.getComponent()).getText(), newLab.getText());
        WAbsoluteConstraints cs3 = (WAbsoluteConstraints) ((WContainer) root.getComponent()).getChildConstraints(newLab);
        WAbsoluteConstraints cs1 = (WAbsoluteConstraints) ((WContainer) root.getComponent()).getChildConstraints(lab1Ctx.getComponent());
        // The copy is placed 10 pixels right and 10 pixels down from the original, e.g. (20,30)
        // becomes (30,40).
        assertEquals(cs1.getX() + 10, cs3.getX());
        assertEquals(cs1.getY() + 10, cs3.getY());
        
        builder.getTemplateChangesManager().undo();
        // The root context is fetched again after undo; it is the one registered under the empty
        // name.
        root = (WContainerContext) getComponentContext("");
        assertEquals(2, ((WContainer) root.getComponent()).getChildren().size());        
        
        ResourcesTree tree = builder.getResourcesFrame().getResTree();
        Rectangle bs = tree.getRowBounds(1);
        ComponentLocation loc = new ComponentLocation(new Point(bs.x, bs.y));
        // Clicks the centre of tree row 1 to select it before opening its popup at the row's
        // top-left corner.
        robot.click(tree, bs.x + bs.width / 2, bs.y + bs.height / 2);
        robot.delay(LITTLE);
        robot.selectPopupMenuItem(tree, loc, Pres.get().getString("gbClone"));
        
        assertEquals(3, ((WContainer) root.getComponent()).getChildren().size());
        newLab = (WLabel) ((WContainer) root.getComponent()).getChildren().get(2);
        WAbsoluteConstraints cs3new = (WAbsoluteConstraints) ((WContainer) root.getComponent()).getChildConstraints(newLab);
        // The tree clone must land at the same constraints as the first clone, showing undo fully
        // removed it.
        assertEquals(cs3, cs3new);
    }   
    
    /**
     * Opens a grid-layout template that holds an empty panel1 next to the existing children;
     * shared with other tests through its public static form.
     */
    public static void runWidgetWithEmbeddedPanel(GUIBuilder builder)
    {
        WidgetTemplate wt = TestWidgets.createWidgetWithCustomProperties();
        wt.getRootPanel().setLayout(WContainer.LAYOUT_GRID);
        WPanel panel = new WPanel(PANEL1);
        // panel1 is added at grid cell (0,1) of the root.
        WGridConstraints cs = new WGridConstraints(0, 1);
        wt.getRootPanel().add(panel, cs);
        builder.openTemplate(wt, true);
    }
    
    /**
     * Opens a grid-layout template with label2 added after the existing first child, whose height
     * is set to 50 before opening.
     */
    public static void twoLabelsInGrid(GUIBuilder builder)
    {
        WidgetTemplate wt = TestWidgets.createWidgetWithCustomProperties();
        wt.getRootPanel().setLayout(WContainer.LAYOUT_GRID);
        ((WComponent) wt.getRootPanel().getChildren().get(0)).setHeight(50);
        
        WLabel label2 = new WLabel("label2");
        WGridConstraints cs = new WGridConstraints(0, 1);
        cs.setFill(1);
        wt.getRootPanel().add(label2, cs);
        builder.openTemplate(wt, true);
    }    
    
    /**
     * Looks up a context by component name through the viewer; the empty name returns the root.
     */
    private WComponentContext getComponentContext(String name)
    {        
        return builder.getViewer().getComponentContextByName(name);
    }

    private void selectPopupMenuItem(JComponent labelComponent, String menuItem)
    {
        robot.click(labelComponent);
        robot.delay(LITTLE);
        ComponentLocation loc = new ComponentLocation(labelComponent.getLocation());
        robot.selectPopupMenuItem(labelComponent, loc, menuItem);
    }

    /**
     * Cast fails with ClassCastException if the viewer returns a renderer of another type.
     */
    private AbstractEditorRenderer getRenderer(String name)
    {
        return (AbstractEditorRenderer) builder.getViewer().getComponentRenderer(name);
    }
    
    /**
     * Selects both labels with a Ctrl-click and then drags a point inside label1 out to the main
     * component to resize it.
     */
    public void testResize() throws Exception
    {
        AbstractEditorRenderer lab1Rend = getRenderer("label1");
        AbstractEditorRenderer lab2Rend = getRenderer("label2");
        
        robot.click(lab1Rend.getProduction(), 10, 10);
        try
        {
            robot.keyPress(KeyEvent.VK_CONTROL);
            // Ctrl adds label2 to the selection instead of replacing label1.
            robot.click(lab2Rend.getProduction(), 170, 10);
        }
        finally
        {
            robot.keyRelease(KeyEvent.VK_CONTROL);
        }
        
        Condition cond = new Condition()
        {
            public boolean check()
            {
                // Exactly two selected nodes are needed before the resize gesture starts.
                return builder.getWorkPane().getSelectedNodes().size() == 2;
            }
        };
        if (!TestUtils.wait(500, 50, cond))
        {
            fail("Failed to select both labels");
        }
        // The press starts inside label1; the release point is given relative to the main template
        // component, not the label.
        robot.mouseMove(lab1Rend.getProduction(), 150, 150);
        robot.mousePress(lab1Rend.getProduction(), 150, 150);
        JComponent mainComp = builder.getViewer().getMainTemplateComponent();
        robot.delay(LITTLE);
        robot.mouseMove(mainComp, 200, 200);
        robot.mouseRelease();
        robot.delay(LITTLE);        
        WComponentContext lab1 = getComponentContext("label1");
        // Resulting size read from the model, not from the Swing component.
        assertEquals(180, lab1.getComponent().getWidth());
        assertEquals(170, lab1.getComponent().getHeight());
    }
    
    /**
     * Abbot system properties are set before AGRobot is constructed, and EM_ROBOT makes input go
     * through real OS-level events instead of posted AWT events.
     */
    protected AGRobot createRobot() throws AWTException
    {
        System.setProperty("abbot.robot.mode", "robot");
        System.setProperty("abbot.robot.verify", "false");
        AGRobot robot = new AGRobot();
        AGRobot.setEventMode(abbot.tester.Robot.EM_ROBOT);
        return robot;
    }

    /**
     * Scans all open windows and returns the first DataTableEditorDialog found, or null if none is
     * open.
     */
    private DataTableEditorDialog getDialog()
    {
        builder.getMainFrame();
        for (Window wind : Window.getWindows())
        {
            if (wind instanceof DataTableEditorDialog)
            {
                return (DataTableEditorDialog) wind;
            }
        }
        return null;
    }
    
    /**
     * Drops at the component centre, e.g. (100,50) for a 200x100 component.
     */
    private void dropToComponent(Component c)
    {
        robot.drop(c, c.getWidth() / 2, c.getHeight() / 2);
    }
    
    /**
     * Click and short delay come first, so the component has focus and selection before the drag
     * starts at its centre.
     */
    private void dragComponent(Component c)
    {
        robot.click(c);
        robot.delay(LITTLE);
        robot.drag(c, c.getWidth() / 2, c.getHeight() / 2);
    }
    
    /**
     * Drops one pixel right of and below the row centre; for row bounds (0,36,80,18) that is
     * (41,46).
     */
    private void dropToRow(JTree tree, int row)
    {
        Rectangle bs = tree.getRowBounds(row);
        robot.drop(tree, 1 + bs.x + (int) bs.getWidth() / 2, 1 + bs.y + (int) bs.getHeight() / 2);
    }
    
    /**
     * Starts the drag at the same point dropToRow would use on that row, one pixel right of and
     * below its centre.
     */
    private void dragRow(JTree tree, int row)
    {
        Rectangle bs = tree.getRowBounds(row);
        robot.drag(tree, 1 + bs.x + (int) bs.getWidth() / 2, 1 + bs.y + (int) bs.getHeight() / 2);
    }
             
}
