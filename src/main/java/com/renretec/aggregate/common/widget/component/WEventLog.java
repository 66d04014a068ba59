/*
 * Holds the settings of an event log widget: display mode, selected events, filter, which sections
 * to show, history preloading, column visibility flags and filter parameters. Each setter stores
 * the new value and fires a property change named after the property with the old and new values;
 * no setter checks ranges. The events list is copied both on set and in clone, while
 * filterParameters is stored as given and copied only in clone. New components start at 500 by
 * 400.
 */
package com.renretec.aggregate.common.widget.component;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.EntityList;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.widget.context.WEventLogContext;

/**
 * Beyond the events list and filterParameters, every field is a primitive or a string, so clone
 * only needs to copy those two.
 */
public class WEventLog extends WAbstractComponent
{
  /**
   * Mode values accepted by setMode, which stores any integer without checking it against these
   * constants.
   */
  public static final int MODE_LIST = 0;
  public static final int MODE_FILTER = 1;

  /**
   * Section choices; the component starts with SECTIONS_BOTH.
   */
  public static final int SECTIONS_REALTIME = 0;
  public static final int SECTIONS_HISTORY = 1;
  public static final int SECTIONS_BOTH = 2;

  private int mode = MODE_LIST;
  /**
   * Starts non-null; setEvents and clone call clone on it, so a null list passed to setEvents
   * throws.
   */
  private EntityList events = new EntityList();
  private String filter;
  private int sections = SECTIONS_BOTH;
  private boolean preloadHistory = false;
  private boolean showContexts = true;
  private boolean showNames = true;
  private boolean showLevels = true;
  private boolean showData = true;
  private boolean showAcknowledgements = false;
  private boolean showEnrichments = false;
  
  /**
   * Null until set; clone keeps null in that case.
   */
  private DataTable filterParameters;

  public WEventLog(String name)
  {
    super(name, "eventLog", WEventLogContext.class, Cres.get().getString("wEventLog"), "gb_component_eventlog", "ls_widgets_event_log");

    // The default size is applied after the superclass constructor, through the inherited setters.
    setWidth(500);
    setHeight(400);
  }

  public int getMode()
  {
    return mode;
  }

  public void setMode(int mode)
  {
    // The old value is boxed into an Object before the field is overwritten, so the event reports
    // the previous mode.
    Object old = this.mode;
    this.mode = mode;
    firePropertyChange("mode", old, mode);
  }

  public EntityList getEvents()
  {
    return events;
  }

  public void setEvents(EntityList events)
  {
    Object old = this.events;
    // A copy is stored, but the event reports the caller's list as the new value.
    this.events = events.clone();
    firePropertyChange("events", old, events);
  }

  public String getFilter()
  {
    return filter;
  }

  public void setFilter(String filter)
  {
    Object old = this.filter;
    this.filter = filter;
    firePropertyChange("filter", old, filter);
  }

  public int getSections()
  {
    return sections;
  }

  public void setSections(int sections)
  {
    Object old = this.sections;
    this.sections = sections;
    firePropertyChange("sections", old, sections);
  }

  public boolean isPreloadHistory()
  {
    return preloadHistory;
  }

  public void setPreloadHistory(boolean preloadHistory)
  {
    Object old = this.preloadHistory;
    this.preloadHistory = preloadHistory;
    firePropertyChange("preloadHistory", old, preloadHistory);
  }

  public boolean isShowContexts()
  {
    return showContexts;
  }

  public void setShowContexts(boolean showContexts)
  {
    Object old = this.showContexts;
    this.showContexts = showContexts;
    firePropertyChange("showContexts", old, showContexts);
  }

  public boolean isShowNames()
  {
    return showNames;
  }

  public void setShowNames(boolean showNames)
  {
    Object old = this.showNames;
    this.showNames = showNames;
    firePropertyChange("showNames", old, showNames);
  }

  public boolean isShowLevels()
  {
    return showLevels;
  }

  public void setShowLevels(boolean showLevels)
  {
    Object old = this.showLevels;
    this.showLevels = showLevels;
    firePropertyChange("showLevels", old, showLevels);
  }

  public boolean isShowData()
  {
    return showData;
  }

  public void setShowData(boolean showData)
  {
    Object old = this.showData;
    this.showData = showData;
    firePropertyChange("showData", old, showData);
  }

  public boolean isShowAcknowledgements()
  {
    return showAcknowledgements;
  }

  public void setShowAcknowledgements(boolean showAcknowledgements)
  {
    Object old = this.showAcknowledgements;
    this.showAcknowledgements = showAcknowledgements;
    firePropertyChange("showAcknowledgements", old, showAcknowledgements);
  }

  public boolean isShowEnrichments()
  {
    return showEnrichments;
  }

  public void setShowEnrichments(boolean showEnrichments)
  {
    Object old = this.showEnrichments;
    this.showEnrichments = showEnrichments;
    firePropertyChange("showEnrichments", old, showEnrichments);
  }

  public DataTable getFilterParameters()
  {
    return filterParameters;
  }

  public void setFilterParameters(DataTable filterParameters)
  {
    Object old = this.filterParameters;
    // Stored by reference, so later changes to the caller's table are visible through
    // getFilterParameters.
    this.filterParameters = filterParameters;
    firePropertyChange("filterParameters", old, filterParameters);
  }

  @Override
  public WEventLog clone()
  {
    // Both mutable fields are replaced with copies so that the clone does not share them with this
    // component.
    WEventLog clone = (WEventLog) super.clone();
    clone.events = events.clone();
    clone.filterParameters = filterParameters != null ? filterParameters.clone() : null;
    return clone;
  }
}
