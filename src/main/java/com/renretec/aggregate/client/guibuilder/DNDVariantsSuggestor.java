/*
 * Defines the contract the drag suggestors implement, typed by their own parameter class. A drag
 * handler hands new parameters to decideToSuggest, which stores them and reports whether anything
 * changed; when it did, drawSuggest paints the suggestion. removeSuggest detaches the painter and
 * clears the parameters, after which getParameters returns null.
 */
package com.renretec.aggregate.client.guibuilder;

import java.awt.Cursor;
import java.awt.Graphics;

import com.renretec.aggregate.client.guibuilder.renderers.PanelWithPaintHelper;
import com.renretec.aggregate.common.widget.context.WComponentContext;

/**
 * Shows, while something is dragged over the work form, where it would land: it decides from the
 * drag parameters whether a new suggestion is due and paints it over the target component.
 */
public interface DNDVariantsSuggestor<P extends DNDVariantsSuggestor.SuggestParameters>
{
  /**
   * What a suggestion is about: the component painted on, the component context under the drag
   * (or null), the cursor to show and the builder the drag comes from.
   */
  class SuggestParameters
  {
    /**
     * The panel the suggestion is painted on. The implementations' removeSuggest sets its paint
     * helper back to null.
     */
    private final PanelWithPaintHelper component;
    private final WComponentContext child;
    private final Cursor dndCursor;
    private final GUIBuilder sourceGuiBuilder;

    public SuggestParameters(PanelWithPaintHelper component, WComponentContext child, Cursor dndCursor, GUIBuilder sourceGuiBuilder)
    {
      this.component = component;
      this.child = child;
      this.dndCursor = dndCursor;
      this.sourceGuiBuilder = sourceGuiBuilder;
    }

    public PanelWithPaintHelper getComponent()
    {
      return component;
    }

    public WComponentContext getChild()
    {
      return child;
    }

    public Cursor getDndCursor()
    {
      return dndCursor;
    }

    public GUIBuilder getSourceGuiBuilder()
    {
      return sourceGuiBuilder;
    }
  }

  /**
   * Takes the parameters if they call for a new suggestion.
   * 
   * @return whether the suggestion changed and must be painted
   */
  boolean decideToSuggest(P params);

  /**
   * Paints using the stored parameters; the implementations here paint nothing when none are
   * stored.
   */
  void drawSuggest(Graphics g);

  /**
   * Parameters of the suggestion shown, or null if none is.
   */
  P getParameters();

  /**
   * Stores the parameters without comparing them, unlike decideToSuggest.
   */
  void setParameters(P params);

  /**
   * Takes the suggestion off the target component.
   */
  void removeSuggest();
}
