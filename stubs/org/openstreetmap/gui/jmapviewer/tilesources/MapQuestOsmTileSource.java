/*
 * Stand-in for the JMapViewer map component (org.openstreetmap.gui.jmapviewer, the 1.x API the widget
 * map renderer calls), which no Maven registry serves in that version. Only the members the project
 * calls are here.
 */
package org.openstreetmap.gui.jmapviewer.tilesources;

/**
 * OpenStreetMap data as rendered by the MapQuest tile servers.
 */
public class MapQuestOsmTileSource extends OsmTileSource.UrlTileSource
{
  public MapQuestOsmTileSource()
  {
    super("MapQuest-OSM", "http://otile1.mqcdn.com/tiles/1.0.0/osm", 18);
    setAttributionText("Tiles courtesy of MapQuest");
  }
  
  @Override
  public String getTileType()
  {
    return "jpg";
  }
}
