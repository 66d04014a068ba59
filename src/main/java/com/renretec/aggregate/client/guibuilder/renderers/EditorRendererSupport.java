/*
 * Builds and keeps up the editor view of one form component: a lazily made, transparent GridBag
 * panel holding a lazily made editable component that fills it. start calls initView, which
 * creates the editable component, puts it in the panel, sizes the panel from the component's width
 * and height, and applies or strips the editor border. Changes to width or height resize the panel
 * and lay out its container again. Each recreation ties the editable component to the work pane's
 * shared mouse listener, and stop stops it before the superclass stops.
 */
package com.renretec.aggregate.client.guibuilder.renderers;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import com.renretec.aggregate.client.guibuilder.CustomTransferHandler;
import com.renretec.aggregate.client.guibuilder.GUIBuilder;
import com.renretec.aggregate.client.guibuilder.editableComponent.EditableComponent;
import com.renretec.aggregate.common.binding.Binding;
import com.renretec.aggregate.common.binding.EvaluationOptions;
import com.renretec.aggregate.common.binding.ExtendedBinding;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.aggregate.common.widget.WBindingUtils;
import com.renretec.aggregate.common.widget.component.WAbstractComponent;
import com.renretec.aggregate.common.widget.context.WAbstractContext;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.runtime.renderers.AbstractSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.SwingRendererSupport;
import com.renretec.aggregate.component.entityselector.EntityNode;

/**
 * Renderer support of the work form. Each component is shown by its production: a panel that its
 * container lays out, holding the component's editable component (which shows the render and takes
 * the editor's mouse work: selection, resizing, insets, dragging). Sizes follow the component's
 * width and height.
 */
public abstract class EditorRendererSupport<C extends WAbstractComponent, T extends WAbstractContext<WComponentContext, C>, O extends JComponent, E extends EditableComponent>
    extends SwingRendererSupport<C, T, O>
{
  /**
   * One object is shared by every instance; GridBagLayout keeps its own copy of the constraints on
   * add, so the sharing is harmless. Weights of 1.0 with BOTH make the editable component fill the
   * whole cell.
   */
  protected static final GridBagConstraints EDITABLE_COMPONENT_CONSTRAINTS = new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
      GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0);

  private E editableComponent;
  /**
   * Set while createEditableComponent runs, so a getEditableComponent call made during creation
   * returns null instead of starting another creation.
   */
  private boolean creatingEditableComponent;
  private PanelWithPaintHelper production;

  public EditorRendererSupport(AbstractSwingRenderer renderer)
  {
    super(renderer);
  }

  /**
   * Makes a new editable component for the render.
   */
  protected abstract E createEditableComponent();

  public GUIBuilder getGuiBuilder()
  {
    return (GUIBuilder) getRenderer().getEngine();
  }

  /**
   * The editable component, made on first request (null while it is being made).
   */
  public E getEditableComponent()
  {
    if (editableComponent == null && !creatingEditableComponent)
    {
      recreateEditableComponent();
    }
    return editableComponent;
  }

  /**
   * Replaces the editable component with a new one; reinitConstraints puts it in the production.
   */
  public void recreateEditableComponent()
  {
    creatingEditableComponent = true;
    try
    {
      E old = editableComponent;
      // The new one is made before the old one is stopped; a factory that returns the same
      // instance leaves it running.
      editableComponent = createEditableComponent();
      if (old != null && old != editableComponent)
      {
        old.stop();
      }
      // The work pane's listener selects, drags, resizes and edits insets of the component.
      com.renretec.aggregate.client.guibuilder.SizeInsetsEditingListener listener = getGuiBuilder().getWorkPane().getSizeInsetsEditingListener();
      if (old != null)
      {
        old.removeMouseListener(listener);
        old.removeMouseMotionListener(listener);
      }
      if (editableComponent != null)
      {
        editableComponent.removeMouseListener(listener);
        editableComponent.removeMouseMotionListener(listener);
        editableComponent.addMouseListener(listener);
        editableComponent.addMouseMotionListener(listener);
      }
    }
    finally
    {
      // Reset in finally, so a failing factory doesn't leave every later getEditableComponent
      // returning null.
      creatingEditableComponent = false;
    }
  }

  /**
   * The panel the component's container shows.
   */
  public JPanel getProduction()
  {
    if (production == null)
    {
      // The field is set before reinitConstraints, whose own getProduction call then returns this
      // panel instead of building another one.
      production = new PanelWithPaintHelper();
      production.setLayout(new GridBagLayout());
      production.setOpaque(false);
      reinitConstraints();
    }
    return production;
  }

  /**
   * Puts the editable component in the production, filling it.
   */
  public void reinitConstraints()
  {
    JPanel panel = getProduction();
    panel.removeAll();
    E ec = getEditableComponent();
    if (ec != null)
    {
      panel.add(ec, EDITABLE_COMPONENT_CONSTRAINTS);
    }
    panel.revalidate();
  }

  /**
   * Builds the view of the component: the editable component in the production, sized after the
   * component, with or without the editor's decorations.
   */
  public void initView()
  {
    if (getEditableComponent() == null)
    {
      recreateEditableComponent();
    }
    // Puts the editable component back when it was recreated or moved elsewhere since the panel
    // was filled.
    if (getEditableComponent() != null && getEditableComponent().getParent() != getProduction())
    {
      reinitConstraints();
    }
    resetWidth();
    resetHeight();
    // Decorations are stripped only for a work form viewer outside decorated mode; every other
    // viewer gets them.
    if (getGuiBuilder().getViewer() instanceof com.renretec.aggregate.client.guibuilder.WorkFormViewer
        && !((com.renretec.aggregate.client.guibuilder.WorkFormViewer) getGuiBuilder().getViewer()).isDecoratedMode())
    {
      removeEditorModeDecorations();
    }
    else
    {
      addEditorModeDecorations();
    }
  }

  @Override
  public void start()
  {
    super.start();
    initView();
  }

  @Override
  public void stop()
  {
    // Reads the field rather than the getter, so stopping never creates an editable component.
    if (editableComponent != null)
    {
      editableComponent.stop();
    }
    super.stop();
  }

  @Override
  public void componentPropertyChanged(String property)
  {
    super.componentPropertyChanged(property);
    // Either size property resizes the panel and then lays out its container again; every
    // property, sizes included, refreshes and repaints the editable component.
    if ("width".equals(property))
    {
      resetWidth();
      refreshParentWidth();
    }
    else if ("height".equals(property))
    {
      resetHeight();
      refreshParentWidth();
    }
    if (editableComponent != null)
    {
      editableComponent.refresh();
      editableComponent.repaint();
    }
  }

  /**
   * Shows the editor's decorations (the editable component's border) around the component.
   */
  public void addEditorModeDecorations()
  {
    E ec = getEditableComponent();
    if (ec != null && ec.getEditorModeBorder() != null)
    {
      ec.setBorder(ec.getEditorModeBorder());
    }
  }

  public void removeEditorModeDecorations()
  {
    E ec = getEditableComponent();
    // The identity check clears only the editor border itself; a border set some other way stays.
    if (ec != null && ec.getEditorModeBorder() != null && ec.getBorder() == ec.getEditorModeBorder())
    {
      ec.setBorder(null);
    }
  }

  /**
   * The production's preferred width becomes the component's width (its natural width when 0).
   */
  public void resetWidth()
  {
    resetSize();
  }

  public void resetHeight()
  {
    resetSize();
  }

  private void resetSize()
  {
    JPanel panel = getProduction();
    E ec = getEditableComponent();
    if (ec != null)
    {
      // The render is brought up to date first, so the natural size below reflects it.
      ec.reviewRender();
    }
    // Clearing the set size makes getPreferredSize ask the layout again, instead of returning the
    // last size set here.
    panel.setPreferredSize(null);
    java.awt.Dimension natural = panel.getPreferredSize();
    int width = getRenderer().getComponent().getWidth();
    int height = getRenderer().getComponent().getHeight();
    // A positive component size wins, otherwise the natural one is used: width 0 and height 50
    // with a natural 120 by 30 give 120 by 50.
    java.awt.Dimension size = new java.awt.Dimension(width > 0 ? width : natural.width, height > 0 ? height : natural.height);
    panel.setPreferredSize(size);
    // Setting the minimum as well stops GridBagLayout, which falls back to minimum sizes when
    // space runs short, from shrinking the panel below this size.
    panel.setMinimumSize(size);
    panel.revalidate();
  }

  /**
   * Lays the container holding the production out anew.
   */
  public void refreshParentWidth()
  {
    Container parent = getProduction().getParent();
    if (parent != null)
    {
      // invalidate followed by validate lays the container out at once, not at a later layout
      // pass; repaint then shows the result.
      parent.invalidate();
      parent.validate();
      parent.repaint();
    }
  }

  /**
   * Bindings made when the entity of the reference is dropped on the component: the component's
   * default property takes the entity's value (the field's, if the reference names one).
   */
  public List<ExtendedBinding> getCreatedBindings(Reference ref, EntityNode en) throws SyntaxErrorException
  {
    List<ExtendedBinding> bindings = new LinkedList<>();
    String property = getRenderer().getComponentContext().getDefaultPropertyName();
    // Without a default property or a reference nothing is bound, and the list comes back empty.
    if (property == null || ref == null)
    {
      return bindings;
    }
    Reference target = WBindingUtils.getReferenceForComponentProperty(getRenderer().getComponent(), property);
    // A dropped variable is bound both ways: the component's changes go to the variable, and the
    // variable's value comes to the component on startup.
    if (ref.getEntity() != null && ref.getEntityType() == 1)
    {
      // This binding is added first: it targets the dropped reference with an expression that
      // reads the component's property. The binding below does the reverse.
      bindings.add(new ExtendedBinding(new Binding(new Reference(ref.getImage()), new Expression(new Reference(target.getImage()))), new EvaluationOptions(false, true)));
    }
    bindings.add(new ExtendedBinding(new Binding(target, new Expression(new Reference(ref.getImage()))), new EvaluationOptions(true, false)));
    return bindings;
  }

  /**
   * A handler for drops of the flavor that this component takes itself, or null for the default
   * handling.
   */
  public CustomTransferHandler getCustomTransferHandler(DataFlavor flavor)
  {
    // The base class takes no flavor itself, so every drop gets the default handling; subclasses
    // override this.
    return null;
  }
}
