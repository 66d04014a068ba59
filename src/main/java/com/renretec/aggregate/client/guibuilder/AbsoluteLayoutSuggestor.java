/*
 * Previews a drag-and-drop onto a container by painting dashed outlines, plus cached renderer
 * images of the dragged components, where they would land. decideToSuggest stores the latest
 * parameters and reports whether the pointer moved. drawSuggest paints from those stored
 * parameters, and removeSuggest clears the paint helper and the parameters. The params field is
 * shared by all these methods, so drawSuggest depends on parameters having been set first.
 */
package com.renretec.aggregate.client.guibuilder;

import com.renretec.aggregate.client.guibuilder.editableComponent.ContainerEditableComponent;
import com.renretec.aggregate.client.guibuilder.layout.LayoutHelper;
import com.renretec.aggregate.common.widget.WAbsoluteConstraints;
import com.renretec.aggregate.common.widget.component.WContainer;
import com.renretec.aggregate.common.widget.context.WComponentContext;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

public class AbsoluteLayoutSuggestor implements DNDVariantsSuggestor<SuggestParamsWithCoordinates>
{
  public static final int DEFAULT_COMPONENT_HEIGHT = 20;
  public static final int DEFAULT_COMPONENT_WIDTH = 40;

  private SuggestParamsWithCoordinates params;
  private GBWorkPane wPane;

  public AbsoluteLayoutSuggestor(GBWorkPane pane)
  {
    wPane = pane;
  }

  @Override
  public boolean decideToSuggest(SuggestParamsWithCoordinates params)
  {
    // Returns false when the new coordinates equal the stored ones, so an unchanged suggestion is
    // not redrawn; any other params replace the stored ones.
    if (this.params != null && this.params.getXPos() == params.getXPos() && this.params.getYPos() == params.getYPos())
    {
      return false;
    }

    this.params = params;
    return true;
  }

  @Override
  public void drawSuggest(Graphics g)
  {
    GUIBuilder sourceGuiBuilder = getParameters().getSourceGuiBuilder();

    // Works on a copy of the graphics so the dashed stroke and colour do not leak to the caller;
    // the dash array {2} gives 2-pixel dashes and gaps.
    Graphics2D g1 = (Graphics2D) g.create();
    g1.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, new float[] { 2.0f }, 0.0f));

    ContainerEditableComponent cec = (ContainerEditableComponent) params.getComponent();
    // The stored coordinates are relative to the core component and are converted into the
    // editable component's space, where this painting happens.
    Point p = SwingUtilities.convertPoint(cec.getCoreComponent(), new Point(params.getXPos(), params.getYPos()), params.getComponent());
    g1.setColor(Color.GREEN.darker());
    int x = p.x;
    int y = p.y;
    if (params.getChild() != null)
    {
      WContainer container = (WContainer) wPane.getComponentContext(params.getComponent()).getComponent();

      LayoutHelper layoutHelper = wPane.getGuiBuilder().getViewer().getLayoutHelper(container);
      // diff is the layout helper's offset for the dragged child at the drop point, and each
      // selected node is positioned with it below.
      Point diff = layoutHelper.calculateDiff(params.getChild().getComponent(), x, y, container);

      Border border = params.getComponent().getBorder();
      Insets pInsets = new Insets(0, 0, 0, 0);
      if (border != null)
      {
        pInsets = border.getBorderInsets(params.getComponent());
      }

      // leadingCs stays null unless the dragged child's own parent uses the absolute layout, and
      // null turns off the relative offsets further down.
      WContainer leadingContainer = (WContainer) sourceGuiBuilder.getViewer().getParentContext(params.getChild()).getComponent();
      WAbsoluteConstraints leadingCs;
      // Layout id 2 is the absolute layout
      if (leadingContainer.getLayout() == WContainer.LAYOUT_ABSOLUTE)
        leadingCs = ((WAbsoluteConstraints) leadingContainer.getChildConstraints(params.getChild().getComponent()));
      else
        leadingCs = null;

      for (TemplateResourcesTreeModel.TemplateResourceNode node : sourceGuiBuilder.getWorkPane().getSelectedNodes())
      {
        WComponentContext nextChild = sourceGuiBuilder.getViewer().getComponentContextByName(node.getResource().getID());

        // A node with an empty resource ID is drawn at 0,0 without looking up its parent
        // container.
        if (node.getResource().getID().equals(""))
        {
          drawComponentImage(g1, 0, 0, nextChild, sourceGuiBuilder);
          continue;
        }

        WContainer nextContainer = (WContainer) sourceGuiBuilder.getViewer().getParentContext(nextChild).getComponent();

        // Components from another container go to the drop point, shifted by their offset from the
        // dragged child when both share its absolute container: leading at (10,10), this one at
        // (30,50), diff (0,0) gives the drop point plus (20,40).
        if (nextContainer != container)
        {
          Point where = new Point(p);
          if (leadingCs != null && nextContainer == leadingContainer)
          {
            WAbsoluteConstraints thisCs = ((WAbsoluteConstraints) leadingContainer.getChildConstraints(nextChild.getComponent()));
            where.x += thisCs.getX() - leadingCs.getX() - diff.x;
            where.y += thisCs.getY() - leadingCs.getY() - diff.y;
          }

          drawComponentImage(g1, where.x, where.y, nextChild, sourceGuiBuilder);
        }
        else
        {
          // Components already in the target container are drawn at their current constraints
          // moved back by diff.
          WAbsoluteConstraints ncs = (WAbsoluteConstraints) container.getChildConstraints(nextChild.getComponent());

          if (wPane.getGuiBuilder().isSymmetricMode())
          {
            JComponent repr = sourceGuiBuilder
                .getComponentRenderer(nextChild).getProduction();
            
            border = repr.getBorder();
            Insets childInsets = new Insets(0, 0, 0, 0);
            if (border != null)
            {
              childInsets = border.getBorderInsets(params.getComponent());
            }

            // Symmetric mode keeps only the dominant axis of the move: diff (15,3) replaces diff.y
            // with minus the top insets, so with no borders the preview keeps its current y and
            // slides only along x.
            if (Math.abs(diff.x) > Math.abs(diff.y))
            {
              diff.y = -pInsets.top - childInsets.top;
            }
            else
            {
              diff.x = -pInsets.left - childInsets.left;
            }
          }

          drawComponentImage(g1, ncs.getX() - diff.x, ncs.getY() - diff.y, nextChild, sourceGuiBuilder);
        }
      }

    }
    else
    {
      // With no dragged child, a default 38x18 dashed box marks the drop point.
      g1.drawRect(x, y, DEFAULT_COMPONENT_WIDTH - 2, DEFAULT_COMPONENT_HEIGHT - 2);
    }
  }

  private void drawComponentImage(Graphics2D g1, int x, int y, WComponentContext child, GUIBuilder sourceGuiBuilder)
  {
    // The outline falls back to 40x20 for a zero width or height, and takes the image size
    // whenever an image exists.
    int width = DEFAULT_COMPONENT_WIDTH;
    int height = DEFAULT_COMPONENT_HEIGHT;

    if (child.getComponent().getWidth() != 0)
      width = child.getComponent().getWidth();
    if (child.getComponent().getHeight() != 0)
      height = child.getComponent().getHeight();

    Map<String, BufferedImage> imageMap = wPane.getImageMap();

    BufferedImage image;
    // Each component name is rendered once and kept in the work pane's map, so later repaints
    // reuse the image.
    if (imageMap.containsKey(child.getName()))
    {
      image = imageMap.get(child.getName());
    }
    else
    {
      image = GUIEngineUtilities.createRendererImage(sourceGuiBuilder, child);
      imageMap.put(child.getName(), image);
    }
    g1.drawImage(image, null, x, y);

    if (image != null)
    {
      width = image.getWidth();
      height = image.getHeight();
    }

    g1.drawRect(x, y, width - 2, height - 2);
  }

  @Override
  public SuggestParamsWithCoordinates getParameters()
  {
    return params;
  }

  @Override
  public void removeSuggest()
  {
    if (params != null)
    {
      params.getComponent().setPaintHelper(null);
      wPane.repaint();
      // Clearing params lets the next decideToSuggest accept any coordinates, even the last ones
      // shown.
      setParameters(null);
    }
  }

  @Override
  public void setParameters(SuggestParamsWithCoordinates params)
  {
    this.params = params;
  }
}
