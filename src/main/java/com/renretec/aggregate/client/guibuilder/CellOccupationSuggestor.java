/*
 * Used where the target itself is the suggestion and only the cursor changes. decideToSuggest
 * reports a change when the target component or child differs by identity.
 */
package com.renretec.aggregate.client.guibuilder;

import java.awt.Graphics;

/**
 * Suggests a drop into a free cell or onto a component only by the cursor; it paints nothing.
 */
public class CellOccupationSuggestor implements DNDVariantsSuggestor<DNDVariantsSuggestor.SuggestParameters>
{
  private SuggestParameters params;

  @Override
  public boolean decideToSuggest(SuggestParameters params)
  {
    SuggestParameters old = this.params;
    this.params = params;
    // Compared by reference, so an equal but separate context object counts as a change.
    return old == null || old.getComponent() != params.getComponent() || old.getChild() != params.getChild();
  }

  @Override
  public void drawSuggest(Graphics g)
  {
  }

  @Override
  public SuggestParameters getParameters()
  {
    return params;
  }

  @Override
  public void setParameters(SuggestParameters params)
  {
    this.params = params;
  }

  @Override
  public void removeSuggest()
  {
    if (params != null)
    {
      // No repaint is requested, since this suggestor never painted anything.
      params.getComponent().setPaintHelper(null);
      params = null;
    }
  }
}
