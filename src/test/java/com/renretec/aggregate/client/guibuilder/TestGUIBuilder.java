/*
 * Swing GUI tests for the widget template builder, each working against the shared builder that
 * the base test class supplies. Every test opens or edits a template, changes the selection
 * through the builder or its resources tree, and then drives toolbar buttons, keyboard input or
 * mouse clicks. It then checks the resulting component contexts, constraints, binding statuses and
 * properties editor state. Toolbar actions are run on the event dispatch thread through
 * invokeAndWait, so the assertions that follow see the finished change. The two static and private
 * helpers at the end open a two-label template and read label1's absolute constraints.
 */
package com.renretec.aggregate.client.guibuilder;

import abbot.tester.Robot;

import com.renretec.aggregate.client.guibuilder.renderers.AbstractEditorRenderer;
import com.renretec.aggregate.common.binding.Binding;
import com.renretec.aggregate.common.binding.EvaluationOptions;
import com.renretec.aggregate.common.binding.ExtendedBinding;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableStatus;
import com.renretec.aggregate.common.tests.Condition;
import com.renretec.aggregate.common.tests.TestUtils;
import com.renretec.aggregate.common.widget.WAbsoluteConstraints;
import com.renretec.aggregate.common.widget.WConstraints;
import com.renretec.aggregate.common.widget.WGridConstraints;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.component.WContainer;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.context.WContainerContext;
import com.renretec.aggregate.component.propertieseditor.PropertiesEditor;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

/**
 * All tests rely on the inherited builder field and the template helpers from the base class;
 * widget lookups are by component name, so tests break if the template helpers rename label1 or
 * label2.
 */
public class TestGUIBuilder extends BaseGUIBuilderTest {
    
    /**
     * Checks that a variable's bound status follows the template's bindings, and that undo
     * rebuilds the component contexts rather than reusing the old ones.
     */
    public void testBoundStatus() throws ContextException, InterruptedException {
        WidgetTemplate wt = widgetTemplate();
        // The binding refers to label1's text variable, which is the variable whose status is
        // asserted below.
        Binding binding = new Binding("{form/:tooltipText}","{form/label1:text}");
        ExtendedBinding wBinding = new ExtendedBinding(binding, new EvaluationOptions());
        wt.addBinding(wBinding);
        
        builder.openTemplate(wt, true);       
        builder.setSelectedResourceID("label1", false, true, false);
        // Records a changes step after the template is opened and label1 is selected, which gives
        // the later undo a state holding the binding to return to.
        builder.getTemplateChangesManager().addChangesStep("Widget reloaded");
        
        WComponentContext labelCtx = builder.getViewer().getComponentContextByName("label1");
        VariableStatus labelStatus = labelCtx.getVariableStatus("text");
        assertEquals(WComponentContext.STATUS_BOUND, labelStatus);
        
        // Passes a copy of the widget's binding collection, so the argument is a separate list
        // from the collection the widget removes entries from.
        builder.getWidget().removeBindings(new ArrayList(builder.getWidget().getBindings()));
        labelStatus = labelCtx.getVariableStatus("text");
        assertEquals(WComponentContext.STATUS_EMPTY, labelStatus);
        
        // After undo the viewer holds new contexts, so the old labelCtx must not be reused; a
        // fresh lookup by name is needed to see the restored status.
        builder.getTemplateChangesManager().undo();
        WComponentContext newLabelCtx = builder.getViewer().getComponentContextByName("label1");
        // Compares hash codes to show that undo produced a different context object for label1.
        assertFalse(labelCtx.hashCode() == newLabelCtx.hashCode());
        
        labelStatus = newLabelCtx.getVariableStatus("text");
        assertEquals(WComponentContext.STATUS_BOUND, labelStatus);
    }
    
    /**
     * Renames a component through the tree model and checks that the ID, the properties editor and
     * the selection follow the rename and that undo reverts it. It then checks that clicking a
     * newly added component selects it and loads its properties.
     */
    public void testRenameComponent() throws Exception{
        ResourcesTree tree = builder.getResourcesFrame().getResTree();
        TemplateResourcesTreeModel.TemplateResourceNode node = tree.getTreeModel().searchNodeByResource(null, "label1");
        
        tree.getTreeModel().renameResource(node, "label2");
        
        PropertiesEditor pe = getPropertiesEditor();
        
        assertEquals("label2", node.getResource().getID());
        assertEquals("label2", pe.getModel().getContext().getName());
        
        // Check that renamed component is still selected
        Set<TemplateResourcesTreeModel.TemplateResourceNode> selectedNodes = builder.getWorkPane().getSelectedNodes();
        assertTrue(selectedNodes.size() == 1);
        assertTrue(selectedNodes.contains(node));
        
        // Undo must reverse the rename, so the node is searched again by its old ID instead of
        // reusing the earlier node reference.
        builder.getTemplateChangesManager().undo();
        
        node = tree.getTreeModel().searchNodeByResource(null, "label1");
        assertEquals("label1", node.getResource().getID());
        pe = getPropertiesEditor();
        
        // After the undo, the test expects the properties editor context to carry an empty name.
        assertEquals("", pe.getModel().getContext().getName());
        
        //Check editing of component properties of newly added component
        WConstraints cs = new WGridConstraints(0, 1);
        // Adds a text field at grid cell (0, 1) through the tree model; the grid constraints mean
        // this part assumes the template's root uses a grid layout.
        TemplateResourcesTreeModel.TemplateResourceNode textField = tree.getTreeModel().addNode("textField1", "", "textField", cs, true);

        WComponentContext newCtx = builder.getViewer().getComponentContextByName(textField.getResource().getID());
        // Size revalidation of the new component is deferred through the changes manager before
        // waiting for the properties editor to settle.
        builder.getTemplateChangesManager().deferComponentSizeRevalidation(newCtx.getComponent());
        waitForPropertiesEditor(builder);
        // Clears the selection, so the later click has to select the new text field for the final
        // assertions to pass.
        builder.setSelectedResourceID("", true, false);
        
        Condition cond = new Condition() {

            @Override
            public boolean check() {
                return getPropertiesEditor().isIdle();
            }
            
        };

        // TestUtils.wait polls the condition and returns false if it never became true, which
        // turns a slow editor load into a test failure instead of a hang.
        if (!TestUtils.wait(1000, 100, cond)) {
            fail("Properties Editor still wasn't load");
        }
        
        AbstractEditorRenderer rend = (AbstractEditorRenderer) builder.getViewer().getComponentRenderer("textField1");
        
        int xCoordinate = 1;
        int yCoordinate = 1;
        
        // A synthetic MouseEvent at (1, 1) is dispatched straight to the editable component, and
        // then the abbot Robot performs a real click on it.
        rend.getEditableComponent().dispatchEvent(new MouseEvent(rend.getEditableComponent(), 16, System.currentTimeMillis(), 0, xCoordinate, yCoordinate, 0, false));
        Robot robot = new Robot();
        robot.click(rend.getEditableComponent());
        
        final TemplateResourcesTreeModel.TemplateResourceNode newNode = tree.getTreeModel().searchNodeByResource(null, "textField1");
        
        cond = new Condition() {

            @Override
            public boolean check() {
                return tree.getSelectedResourceNodes().contains(newNode);
            }
            
        };

        // Selection of the new node happens asynchronously after the click, so the test polls the
        // tree's selected nodes instead of asserting at once.
        if (!TestUtils.wait(1300, 100, cond)) {
            fail("Properties Editor did not load textfield's properties");
        }
        
        assertEquals(1, tree.getSelectedResourceNodes().size());
        assertEquals("textField1", getPropertiesEditor().getModel().getContext().getName());
    }
    
    /**
     * Checks the fill toggle buttons: their enabled and selected state for zero, one and two
     * selected components, and how toggling them changes label1's set of resize handlers.
     */
    public void testFillButtons() throws ContextException, InterruptedException, InvocationTargetException {
        // Toolbar buttons are fetched by position, so inserting or reordering toolbar components
        // shifts these indices and breaks the casts.
        final JToggleButton horizFillBut = (JToggleButton) builder.getToolBar().getComponent(11);
        final JToggleButton verticalFillBut = (JToggleButton) builder.getToolBar().getComponent(12);
        
        assertFalse(horizFillBut.isEnabled());
        assertFalse(verticalFillBut.isEnabled());
        
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                builder.setSelectedResourceID("label1", false, true, false);
            }
        });
        
        assertTrue(horizFillBut.isEnabled());
        assertTrue(verticalFillBut.isEnabled());
        
        AbstractEditorRenderer renderer = (AbstractEditorRenderer) builder.getViewer().getComponentRenderer("label1");
        
        // With no fill toggled, label1's editable component exposes eight resize handler types.
        Set<Integer> types = renderer.getEditableComponent().getResizeHandlerTypes();
        assertEquals(8, types.size());
        
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                 horizFillBut.doClick();
            }
        });
        
        // The handlers are refreshed explicitly after each toggle, so the handler set read next
        // reflects the new fill state.
        renderer.getEditableComponent().refreshHandlers();
        
        types = renderer.getEditableComponent().getResizeHandlerTypes();
        // With only horizontal fill on, two handler types remain: 1 and 5.
        assertEquals(2, types.size());
        assertTrue(types.contains(1));
        assertTrue(types.contains(5));
        
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                verticalFillBut.doClick();
            }
        });
        
        renderer.getEditableComponent().refreshHandlers();
        
        types = renderer.getEditableComponent().getResizeHandlerTypes();
        // With both fills on, no resize handlers remain.
        assertEquals(0, types.size());
        
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                 horizFillBut.doClick();
            }
        });
        
        renderer.getEditableComponent().refreshHandlers();
        
        types = renderer.getEditableComponent().getResizeHandlerTypes();
        // Turning horizontal fill off again while vertical stays on leaves the two handler types 3
        // and 7.
        assertEquals(2, types.size());
        assertTrue(types.contains(3));
        assertTrue(types.contains(7));
        
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                WGridConstraints cs = new WGridConstraints(0, 1);
                cs.setFill(3);
                // label2 is added with fill set to 3, and label1 is then selected with true as the
                // second argument, which leaves both nodes selected as asserted below.
                builder.getResourcesFrame().getResTree().getTreeModel().addNode("label2", "", "label", cs, true);
                
                builder.setSelectedResourceID("label1", true, true, false);
            }
        });
        
        assertEquals(2, builder.getWorkPane().getSelectedNodes().size());
        // With label1 and label2 both selected, the test expects horizontal fill unselected and
        // vertical fill selected.
        assertFalse(horizFillBut.isSelected());
        assertTrue(verticalFillBut.isSelected());
        
        WComponentContext lab2Ctx = builder.getViewer().getComponentContextByName("label2");
        // Changing label2's fill variable directly does not update the toolbar by itself;
        // buttonsEnabledForElements is called below to resync the buttons with the current
        // selection.
        lab2Ctx.setVariable("fill", 2);
        
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                builder.getToolBar()
                        .buttonsEnabledForElements(builder.getWorkPane().getSelectedNodes());
            }
        });
        
        assertTrue(horizFillBut.isSelected());
    }
    
    /**
     * Checks the width and height min and max buttons on two selected labels, putting each changed
     * size back before the next button so every check starts from the same sizes.
     */
    public void testWidthHeightButtons() throws InterruptedException, InvocationTargetException {
        openWidgetForButtonsCheck(builder);
        
        final JButton widthMinBut = (JButton) builder.getToolBar().getComponent(30);
        final JButton widthMaxBut = (JButton) builder.getToolBar().getComponent(31);
        
        final JButton heightMinBut = (JButton) builder.getToolBar().getComponent(32);
        final JButton heightMaxBut = (JButton) builder.getToolBar().getComponent(33);
        
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                builder.setSelectedResourceID("label1", false, true, false);
                builder.setSelectedResourceID("label2", true, true, false);
            }
        });
        
        assertTrue(widthMinBut.isEnabled());
        assertTrue(widthMaxBut.isEnabled());
        assertTrue(heightMinBut.isEnabled());
        assertTrue(heightMaxBut.isEnabled());
        
        // Checking width min
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                widthMinBut.doClick();
            }
        });
        
        WComponent label2 = builder.getViewer().getComponentContextByName("label2").getComponent();
        // Width min gives label2 a width of 150 and leaves its height at 250, so 150 is the
        // smaller of the two selected widths.
        assertEquals(150, label2.getWidth());
        assertEquals(250, label2.getHeight());
        
        // Restores label2's width to 250 so the width max check starts from the original sizes.
        label2.setWidth(250);
        
        // Checking width max
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                widthMaxBut.doClick();
            }
        });
        
        WComponent label1 = builder.getViewer().getComponentContextByName("label1").getComponent();
        // Width max gives label1 the larger width, 250, and leaves its height at 150; the next
        // line resets it to 150.
        assertEquals(250, label1.getWidth());
        assertEquals(150, label1.getHeight());
        
        label1.setWidth(150);
        
        // Checking height min
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                heightMinBut.doClick();
            }
        });
        
        // Height min follows the same pattern on the vertical axis: label2's height drops to 150
        // while its width stays 250.
        assertEquals(150, label2.getHeight());
        assertEquals(250, label2.getWidth());
        label2.setHeight(250);
        
        // Checking height max
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                heightMaxBut.doClick();
            }
        });
        
        assertEquals(250, label1.getHeight());
        assertEquals(150, label1.getWidth());
        
    }
    
    /**
     * Checks that arrow key presses move the selected components by one unit per press and that
     * the opposite keys move them back.
     */
    public void testMovingComponentsByArrows() throws Exception{
        openWidgetForButtonsCheck(builder);
        
        builder.setSelectedResourceID("label1", false, true, false);
        builder.setSelectedResourceID("label2", true, true, false);
        
        // Waits for the properties editor before sending keys, because key events go to whatever
        // component has focus when the AWT Robot sends them.
        waitForPropertiesEditor(builder);
        
        WAbsoluteConstraints lab1cs = getAbsoluteConstraints(builder);
        WAbsoluteConstraints lab2cs = getAbsoluteConstraints(builder);
        
        // The AWT Robot sends real OS-level key events, each press and release separated by 100 ms
        // delays.
        java.awt.Robot awtRobot = new java.awt.Robot();
        awtRobot.keyPress(KeyEvent.VK_DOWN);
        awtRobot.delay(100);
        awtRobot.keyRelease(KeyEvent.VK_DOWN);
        awtRobot.delay(100);
        awtRobot.keyPress(KeyEvent.VK_RIGHT);
        awtRobot.delay(100);
        awtRobot.keyRelease(KeyEvent.VK_RIGHT);
        
        WAbsoluteConstraints newcs = getAbsoluteConstraints(builder);
        // One DOWN and one RIGHT press are expected to raise label1's Y and X by exactly 1 each.
        assertEquals(lab1cs.getY() + 1, newcs.getY()); 
        assertEquals(lab1cs.getX() + 1, newcs.getX()); 
        
        newcs = getAbsoluteConstraints(builder);
        assertEquals(lab2cs.getY() + 1, newcs.getY()); 
        assertEquals(lab2cs.getX() + 1, newcs.getX()); 
        
        awtRobot.keyPress(KeyEvent.VK_UP);
        awtRobot.delay(100);
        awtRobot.keyRelease(KeyEvent.VK_UP);
        awtRobot.delay(100);
        awtRobot.keyPress(KeyEvent.VK_LEFT);
        awtRobot.delay(100);
        awtRobot.keyRelease(KeyEvent.VK_LEFT);
        
        // After UP and LEFT, the constraints must equal the values read before any key was
        // pressed.
        newcs = getAbsoluteConstraints(builder);
        assertEquals(lab1cs.getY(), newcs.getY());
        assertEquals(lab1cs.getX(), newcs.getX());
        
        newcs = getAbsoluteConstraints(builder);
        assertEquals(lab2cs.getY(), newcs.getY());
        assertEquals(lab2cs.getX(), newcs.getX());
    }
    
    /**
     * Checks the six align buttons: all disabled with no selection, all enabled with two labels
     * selected. Each button is clicked and label1's resulting position checked, with label1 moved
     * back before the next check so every alignment starts from a known offset.
     */
    public void testAlignButtons() throws InterruptedException, InvocationTargetException {
        openWidgetForButtonsCheck(builder);
        
        final JButton alignTopBut = (JButton) builder.getToolBar().getComponent(24);
        final JButton alignBottomBut = (JButton) builder.getToolBar().getComponent(25);
        final JButton alignLeftBut = (JButton) builder.getToolBar().getComponent(26);
        final JButton alignRightBut = (JButton) builder.getToolBar().getComponent(27);
        final JButton alignVAxisBut = (JButton) builder.getToolBar().getComponent(28);
        final JButton alignHAxisBut = (JButton) builder.getToolBar().getComponent(29);
        
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                // Selecting the empty ID clears the selection, which must disable every align
                // button.
                builder.setSelectedResourceID("", false, true, false);
            }
        });
        
        assertFalse(alignTopBut.isEnabled());
        assertFalse(alignBottomBut.isEnabled());
        assertFalse(alignLeftBut.isEnabled());
        assertFalse(alignRightBut.isEnabled());
        assertFalse(alignHAxisBut.isEnabled());
        assertFalse(alignVAxisBut.isEnabled());
        
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                builder.setSelectedResourceID("label1", false, true, false);
                builder.setSelectedResourceID("label2", true, true, false);
            }
        });
        
        assertTrue(alignTopBut.isEnabled());
        assertTrue(alignBottomBut.isEnabled());
        assertTrue(alignLeftBut.isEnabled());
        assertTrue(alignRightBut.isEnabled());
        assertTrue(alignHAxisBut.isEnabled());
        assertTrue(alignVAxisBut.isEnabled());
        
        // First check - align top button
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                alignTopBut.doClick();
            }
        });
        
        WComponentContext label1Ctx = builder.getViewer().getComponentContextByName("label1");
        WComponent label1 = label1Ctx.getComponent();
        
        WContainerContext<WComponentContext, WContainer> rootCtx = builder.getViewer().getParentContext(label1Ctx);
        
        WAbsoluteConstraints lab1Cs = (WAbsoluteConstraints) ((WContainer) rootCtx.getComponent()).getChildConstraints(label1);
        
        // Align top sets label1's Y to 10 and leaves its X at 20.
        assertEquals(10, lab1Cs.getY());
        assertEquals(20, lab1Cs.getX());
        
        // Moves label1 back down to Y 30 and writes the constraints back to the container, so the
        // next button starts from the same position.
        lab1Cs.setY(30);
        ((WContainer) rootCtx.getComponent()).setComponentConstraints(label1, lab1Cs);
        
        // Next - align bottom button
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                alignBottomBut.doClick();
            }
        });
        
        WComponentContext label2 = builder.getViewer().getComponentContextByName("label2");
        
        lab1Cs = (WAbsoluteConstraints) ((WContainer) rootCtx.getComponent()).getChildConstraints(label1);
        // Align bottom makes label1's bottom edge (Y plus height) equal 10 plus label2's height.
        assertEquals(10 + label2.getComponent().getHeight(), (lab1Cs.getY() + label1.getHeight()));
        assertEquals(20, (lab1Cs.getX()));
        
        lab1Cs.setY(30);
        ((WContainer) rootCtx.getComponent()).setComponentConstraints(label1, lab1Cs);

        // Next - align left button
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                alignLeftBut.doClick();
            }
        });
        
        lab1Cs = (WAbsoluteConstraints) ((WContainer) rootCtx.getComponent()).getChildConstraints(label1);
        // Align left sets X to 10 while Y keeps the 30 set before.
        assertEquals(10, lab1Cs.getX());
        assertEquals(30 , lab1Cs.getY());

        lab1Cs.setX(20);
        ((WContainer) rootCtx.getComponent()).setComponentConstraints(label1, lab1Cs);
        
        // Next - align right button
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                alignRightBut.doClick();
            }
        });
        
        lab1Cs = (WAbsoluteConstraints) ((WContainer) rootCtx.getComponent()).getChildConstraints(label1);
        // Align right matches right edges: label1's X plus width must equal 10 plus label2's
        // width.
        assertEquals(10 + label2.getComponent().getWidth(), (lab1Cs.getX()+label1.getWidth()));
        assertEquals(30 , lab1Cs.getY());
        lab1Cs.setX(20);
        ((WContainer) rootCtx.getComponent()).setComponentConstraints(label1, lab1Cs);
        
        // Next - align hAxis button
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                alignHAxisBut.doClick();
            }
        });
        
        lab1Cs = (WAbsoluteConstraints) ((WContainer) rootCtx.getComponent()).getChildConstraints(label1);
        // The center uses integer division; for example, if label1 is 150 wide, its X must become
        // 60 so that 75 + 60 = 135.
        int lab1Center = (label1.getWidth()/2) + lab1Cs.getX();
        assertEquals(135, lab1Center);
       
        // Next - align vAxis button
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                alignVAxisBut.doClick();
            }
        });
        
        lab1Cs = (WAbsoluteConstraints) ((WContainer) rootCtx.getComponent()).getChildConstraints(label1);
        // The vertical axis check uses Y and height the same way, and it is not affected by the X
        // set by the previous button, so no reset is needed between them.
        lab1Center = (label1.getHeight()/2) + lab1Cs.getY();
        assertEquals(135, lab1Center);
    }
    
    /**
     * Public and static so other test classes can open the same two-label template on their own
     * builder.
     */
    public static void openWidgetForButtonsCheck(GUIBuilder builder) {
        WidgetTemplate wt = createWidgetWith2Labels();
        
        builder.openTemplate(wt, true);
    }
    
    /**
     * Always reads label1's constraints: it finds label1's context, takes the parent container's
     * context, and asks that container for label1's child constraints.
     */
    private WAbsoluteConstraints getAbsoluteConstraints(GUIBuilder builder) {
        WComponentContext compContext = builder.getViewer().getComponentContextByName("label1");
        WContainerContext<WComponentContext, WContainer> parent = builder.getViewer()
                .getParentContext(compContext);
        WContainer container = (WContainer) parent.getComponent();
        
        // The cast assumes label1's parent lays its children out with absolute constraints; any
        // other constraints type throws ClassCastException.
        return (WAbsoluteConstraints) container.getChildConstraints(compContext.getComponent());
    }
    
    /**
     * Looks the editor up again on each call rather than caching it, so callers get whatever the
     * properties window currently holds as its main component.
     */
    private PropertiesEditor getPropertiesEditor() {
        return (PropertiesEditor) builder.getPropsWindow().getMainComponent();
    }
    
}
