/*
 * Shows device locations on a tile map inside the renderer's panel. render chooses a tile source
 * from the component's map source, installs a mouse controller and centers the view. When a device
 * mask is set, it also loads devices on the engine's executor. Each matching context that provides
 * a location gets a colored circle marker and, optionally, a track polygon. Both are added on the
 * Swing thread and stored by context path in markers and polygons. Listeners on each context's
 * "updated" event move markers, extend tracks and recolor markers, and stop removes those
 * listeners. Mouse handling finds the nearest marker on screen to open a device on double-click
 * and to show a hand cursor on hover.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.maps;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.VariableUpdateListener;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.data.Location;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.event.ContextEventListener;
import com.renretec.aggregate.common.event.EventHandlingException;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.util.GisUtils;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetException;
import com.renretec.aggregate.common.widget.component.WMap;
import com.renretec.aggregate.common.widget.engine.WidgetEngine;
import com.renretec.aggregate.common.widget.runtime.util.ObjectClickHelper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.security.InvalidKeyException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.openstreetmap.gui.jmapviewer.Coordinate;
import org.openstreetmap.gui.jmapviewer.DefaultMapController;
import org.openstreetmap.gui.jmapviewer.JMapViewer;
import org.openstreetmap.gui.jmapviewer.MapMarkerCircle;
import org.openstreetmap.gui.jmapviewer.MapPolygonImpl;
import org.openstreetmap.gui.jmapviewer.MemoryTileCache;
import org.openstreetmap.gui.jmapviewer.Style;
import org.openstreetmap.gui.jmapviewer.interfaces.ICoordinate;
import org.openstreetmap.gui.jmapviewer.interfaces.MapMarker;
import org.openstreetmap.gui.jmapviewer.interfaces.TileSource;
import org.openstreetmap.gui.jmapviewer.tilesources.BingAerialTileSource;
import org.openstreetmap.gui.jmapviewer.tilesources.MapQuestOsmTileSource;
import org.openstreetmap.gui.jmapviewer.tilesources.OsmTileSource;

public class OsmMapRendererDelegate extends MapRendererDelegate
{

    /**
     * Opacity out of 255 used when a status update recolors a marker. The initial coloring in
     * processDevices uses the same value written as a literal.
     */
    private static final int ALPHA = 200;
    
    private CroppingMapViewer viewer;
    private JPanel render;
    private DefaultMapController controller;
    /**
     * Keyed by context path. Every put and get happens inside invokeLater runnables or mouse
     * handlers, so the map is only touched on the Swing event thread.
     */
    private final Map<String, MapMarkerCircle> markers = new HashMap<String, MapMarkerCircle>();
    private final Map<String, MapPolygonImpl> polygons = new HashMap<String, MapPolygonImpl>();

    public OsmMapRendererDelegate(MapSwingRenderer renderer)
    {
        super(renderer);
    }
    
    @Override
    void render(JPanel render)
    {
        this.render = render;
        
        try
        {
            viewer = new CroppingMapViewer(new MemoryTileCache(), Runtime.getRuntime().availableProcessors() * 2);
            // Must follow the viewer's construction because createTileSource calls
            // viewer.setCropSize for the cropped sources.
            viewer.setTileSource(createTileSource());
            controller = new MapController(viewer);
            // Double-click is reserved for opening the nearest device in MapController, and
            // left-button drag pans the map.
            controller.setDoubleClickZoomEnabled(false);
            controller.setMovementMouseButton(MouseEvent.BUTTON1);
            
            final WMap map = getRenderer().getComponent();
            
            // Starts with no latitude or longitude. detectCenter fills it, and the background task
            // passes each device location to updateViewport before re-centering.
            Viewport viewport = new Viewport(null, null);
            
            if (map.getDeviceMask() != null)
            {
                // Centers at once so the map is usable while devices are still loading.
                // processDevices calls detectZoomAndCenter again after all devices are processed.
                detectZoomAndCenter(map, viewport);
                
                // Context lookup and marker creation run off the calling thread, so render returns
                // without waiting for them.
                getRenderer().getEngine().getExecutorService().submit(new Runnable()
                {
                    
                    @Override
                    public void run() 
                    {
                        processDevices(map, viewport);
                    }
                });
            }
            else
            {
                detectZoomAndCenter(map, viewport);
            }
            
            render.add(viewer, BorderLayout.CENTER);
        }
        catch(Exception ex)
        {
            // Any failure, including an unknown map source, replaces the panel contents with an
            // error label.
            processMapRenderingError(ex);
        }
    }
    
    /**
     * Expands the mask into contexts and builds one task per context. It runs all tasks with
     * invokeAll, which waits until every task has finished, then rethrows the first exception
     * returned in list order. Tasks return exceptions instead of throwing them, so one failing
     * device does not stop the others from being processed.
     */
    private void processDevices(final WMap map, final Viewport viewport)
    {
        try
        {
            WidgetEngine engine = getRenderer().getEngine();
            List<Context> contexts = ContextUtils.expandMaskToContexts(map.getDeviceMask(), engine.getServerContextManager(), engine.getCallerController());
            final Expression labelExpression = new Expression(map.getLabelExpression());
            
            if(contexts.size() > 0)
            {
                List<Callable<Exception>> tasks = new LinkedList<Callable<Exception>>();
                
                for(final Context con : contexts)
                {
                    Callable<Exception> task = new Callable() 
                    {
                        @Override
                        public Exception call()
                        {
                            try
                            {
                                // Contexts that are not location providers are skipped entirely
                                // and get no listeners.
                                if (!GisUtils.isLocationProvider(con, null))
                                {
                                    return null;
                                }
                                
                                Location loc = GisUtils.getLocation(con, null);
                                
                                if(loc != null)
                                {
                                    // Widens the shared viewport with this location so the final
                                    // re-centering covers every device.
                                    updateViewport(viewport, loc);
                                    Style style = MapMarkerCircle.getDefaultStyle();                                
                                    style.setColor(map.getForeground());
                                    style.setFont(map.getFont());

                                    // FIXED keeps a constant on-screen size, while VARIABLE scales
                                    // the marker with zoom.
                                    MapMarker.STYLE sizeType = map.getMarkerSizeType() == WMap.MARKER_SIZE_TYPE_FIXED ? MapMarker.STYLE.FIXED : MapMarker.STYLE.VARIABLE;
                                    Color color = con.getVariable("status", engine.getCallerController()).rec().getColor("color");                                    
                                    // The status color gets opacity 200. With no color the marker
                                    // is dark gray, whereas a later status update without a color
                                    // makes it opaque white.
                                    color = color != null ? new Color(color.getRed(), color.getGreen(), color.getBlue(), 200) : Color.DARK_GRAY;
                                    
                                    // Evaluates the label expression against this device's own
                                    // context, so each marker gets its own name.
                                    Evaluator labelEvaluator = new Evaluator(con.getContextManager(), con, null, engine.getCallerController());
                                    MapMarkerCircle marker = new MapMarkerCircle(null, null, new Coordinate(loc.getLatitude(), loc.getLongitude()), map.getMarkerSize(), sizeType, style);
                                    marker.setBackColor(color);
                                    marker.setName(labelEvaluator.evaluateToString(labelExpression));
                                    // The viewer and the markers map are changed only on the Swing
                                    // event thread.
                                    SwingUtilities.invokeLater(new Runnable() 
                                    {
                                        @Override
                                        public void run() 
                                        {
                                            viewer.addMapMarker(marker);
                                            markers.put(con.getPath(), marker);
                                        }
                                    });
                                    
                                    // A track length of zero or less turns tracks off.
                                    if (map.getTrackLength() > 0)
                                    {
                                        List<Location> track = getAndUpdateTrack(map, viewport, engine, con);
                                        
                                        if (track != null && track.size() > 0)
                                        {
                                            style = MapPolygonImpl.getDefaultStyle();
                                            style.setColor(map.getBackground());
                                            style.setFont(map.getFont());
                                            // Starts empty and is filled by updatePolygon with the
                                            // track traced out and back.
                                            MapPolygonImpl emptyPolygon = new MapPolygonImpl(null, null, new LinkedList<Coordinate>(), style);
                                            final MapPolygonImpl polygon = updatePolygon(emptyPolygon, track);
                                            
                                            SwingUtilities.invokeLater(new Runnable()
                                            {

                                                @Override
                                                public void run()
                                                {
                                                    viewer.addMapPolygon(polygon);
                                                    polygons.put(con.getPath(), polygon);
                                                }
                                                
                                            });
                                        }
                                    }
                                }
                                
                                // Registered even when the location was null, so a device that
                                // reports its position later can still update a marker or track.
                                con.addEventListener("updated", locationUpdateListener);
                                con.addEventListener("updated", statusUpdateListener);
                                return null;
                            }
                            catch(Exception ex)
                            {                                
                                return ex;
                            }
                        }
                    };
                    
                    tasks.add(task);
                }
                
                // By this point every future has completed, so result.get below returns
                // immediately.
                List<Future<Exception>> results = engine.getExecutorService().invokeAll(tasks);

                for (Future<Exception> result : results)
                {
                    Exception ex = result.get();
                    
                    if (ex != null)
                    {
                        throw ex;
                    }
                }
            }
            
            // Re-centers now that the viewport includes every device location found.
            detectZoomAndCenter(map, viewport);
        }
        catch (Exception ex)
        {            
            processMapRenderingError(ex);
        }
    }
    
    /**
     * The center is detected before the zoom. Missing values fall back to latitude 0, longitude 0
     * and the tile source's minimum zoom.
     */
    private void detectZoomAndCenter(WMap map, Viewport viewport) throws InvalidKeyException, WidgetException
    {
        detectCenter(map, viewport);
        detectZoom(map, viewport);
        viewer.setDisplayPositionByLatLon(viewport.getLatitude() != null ? viewport.getLatitude() : 0, viewport.getLongitude() != null ? viewport.getLongitude(): 0, getZoom() != null ? getZoom() : getMinZoom());
    }
    
    /**
     * Maps the component's map source to a tile source. Bing road and hybrid, Google, Yandex and
     * 2GIS sources also set the viewer's crop size to that source's CROP. OSM Mapnik, MapQuest and
     * Bing aerial leave the crop size unchanged. An unrecognized value throws
     * IllegalStateException.
     */
    private TileSource createTileSource()
    {
        String mapSource = getRenderer().getComponent().getMapSource();

        if(WMap.MAP_SOURCE_OSM_MAPNIK.equals(mapSource))
        {
            return new OsmTileSource.Mapnik();
        }
        else if(WMap.MAP_SOURCE_OSM_MAP_QUEST.equals(mapSource))
        {
            return new MapQuestOsmTileSource();
        }
        else if(WMap.MAP_SOURCE_BING_ROADMAP.equals(mapSource))
        {
            viewer.setCropSize(BingMapsTileSource.CROP);
            return new BingMapsTileSource(getRenderer(), "Road");
        }
        else if(WMap.MAP_SOURCE_BING_AERIAL.equals(mapSource))
        {
            return new BingAerialTileSource();
        }
        else if(WMap.MAP_SOURCE_BING_HYBRID.equals(mapSource))
        {
            viewer.setCropSize(BingMapsTileSource.CROP);
            return new BingMapsTileSource(getRenderer(), "AerialWithLabels");
        }        
         else if(WMap.MAP_SOURCE_GOOGLE_ROADMAP.equals(mapSource))
        {
            viewer.setCropSize(GoogleMapsTileSource.CROP);
            return new GoogleMapsTileSource(getRenderer(), "roadmap");
        }
        else if(WMap.MAP_SOURCE_GOOGLE_SATELLITE.equals(mapSource))
        {
           viewer.setCropSize(GoogleMapsTileSource.CROP);
           return new GoogleMapsTileSource(getRenderer(), "satellite"); 
        }
        else if(WMap.MAP_SOURCE_GOOGLE_TERRAIN.equals(mapSource))
        {
           viewer.setCropSize(GoogleMapsTileSource.CROP);
           return new GoogleMapsTileSource(getRenderer(), "terrain"); 
        }
        else if(WMap.MAP_SOURCE_GOOGLE_HYBRID.equals(mapSource))
        {
           viewer.setCropSize(GoogleMapsTileSource.CROP);
           return new GoogleMapsTileSource(getRenderer(), "hybrid"); 
        }
        else if (WMap.MAP_SOURCE_YANDEX_MAP.equals(mapSource))
        {
            viewer.setCropSize(YandexMapsTileSource.CROP);
            return new YandexMapsTileSource("map");
        }
        else if (WMap.MAP_SOURCE_YANDEX_SATELLITE.equals(mapSource))
        {
            viewer.setCropSize(YandexMapsTileSource.CROP);
            return new YandexMapsTileSource("sat");
        }
        else if (WMap.MAP_SOURCE_YANDEX_HYBRID.equals(mapSource))
        {
            viewer.setCropSize(YandexMapsTileSource.CROP);
            return new YandexMapsTileSource("sat,skl");
        }
        else if (WMap.MAP_SOURCE_2GIS.equals(mapSource))
        {
            viewer.setCropSize(DoubleGisTileSource.CROP);
            return new DoubleGisTileSource();
        }
        
        throw new IllegalStateException("Unknown map source type: " + mapSource);
    }
    
    /**
     * Reports the error through the component context, then replaces the panel contents on the
     * event thread. The label shows the message, or the exception's toString when the message is
     * null.
     */
    private void processMapRenderingError(final Exception ex)
    {
        getRenderer().getComponentContext().fireExceptionEvent(Res.get().getString("errMapRendering") + ": " + ex.getMessage(), ex);
        
        SwingUtilities.invokeLater(new Runnable()
        {

            @Override
            public void run()
            {
                render.removeAll();
                JLabel error = new JLabel(ex.getMessage() != null ? ex.getMessage() : ex.toString());
                render.add(error, BorderLayout.CENTER);
            }
            
        });
    }

    /**
     * Property changes are ignored, so the map keeps the settings it was rendered with.
     */
    @Override
    void componentPropertyChanged(String property)
    {
        
    }

    /**
     * Reads from the viewer's current tile source, so render must have created the viewer first.
     */
    @Override
    public int getMaxZoom()
    {
        return viewer.getTileController().getTileSource().getMaxZoom();
    }

    @Override
    public int getMinZoom()
    {
        return viewer.getTileController().getTileSource().getMinZoom();
    }
    
    /**
     * Re-expands the same mask and detaches both listeners from each resulting context. Marker and
     * polygon entries are left in place.
     */
    @Override
    void stop()
    {
        String mask = getRenderer().getComponent().getDeviceMask();
        
        if (mask != null)
        {
            List<Context> contexts = ContextUtils.expandMaskToContexts(mask, getRenderer().getEngine().getServerContextManager());

            for (Context con : contexts)
            {
                con.removeEventListener("updated", locationUpdateListener);
                con.removeEventListener("updated", statusUpdateListener);
            }
        }
    }
    
    // The track is traced forward and then backward so the polygon is drawn as a path
    private MapPolygonImpl updatePolygon(MapPolygonImpl polygon, List<Location> track)
    {
        List<ICoordinate> coordinates = new LinkedList<ICoordinate>();
        
        for (Location tp : track)
        {
            coordinates.add(new Coordinate(tp.getLatitude(), tp.getLongitude()));
        }
        
        for (int i = track.size() - 1; i >= 0; i--)
        {
            coordinates.add(new Coordinate(track.get(i).getLatitude(), track.get(i).getLongitude()));
        }    
        
        // Refills the existing point list in place, so a polygon already added to the viewer
        // changes shape without being re-added. For example, a track A,B,C becomes A,B,C,C,B,A,
        // which is six points.
        polygon.getPoints().clear();
        
        for (ICoordinate coordinate : coordinates)
        {
            List points = polygon.getPoints();
            points.add(coordinate);
        }
        
        return polygon;
    }
    
    /**
     * Field initializers run after super(renderer), so getRenderer can already be called here. An
     * update changes the marker only when both latitude and longitude are present.
     */
    private final ContextEventListener locationUpdateListener = new VariableUpdateListener("location", getRenderer().getComponent().hashCode())
    {
        @Override
        public void handleUpdate(final Event event, final DataTable variableValue) throws EventHandlingException 
        {
            final Float latitude = variableValue.rec().getFloat("latitude");
            final Float longitude = variableValue.rec().getFloat("longitude");
            
            if (latitude != null && longitude != null)
            {
                SwingUtilities.invokeLater(new Runnable() 
                {
                    @Override
                    public void run()
                    {
                        MapMarkerCircle marker = markers.get(event.getContext());
                        
                        if (marker != null)
                        {
                            marker.setLat(latitude);
                            marker.setLon(longitude);
                        }

                        // A track is created and stored even for a device with no marker or
                        // polygon, so later points accumulate from the first update onward.
                        List<Location> track = getTrack(event.getContext());
                        
                        if (track == null)
                        {
                            track = new LinkedList<Location>();
                            addTrack(event.getContext(), track);
                        }
                        
                        addTrackPoint(track, new Location(latitude, longitude));
                        
                        // A polygon exists only if a track was drawn during processDevices.
                        // Otherwise the point is still added to the track but nothing is redrawn.
                        MapPolygonImpl polygon = polygons.get(event.getContext());
                        
                        if (polygon != null)
                        {
                            updatePolygon(polygon, track);
                        }
                        
                        viewer.repaint();
                    }
                });
            }
        }
    };
    
    private final ContextEventListener statusUpdateListener = new VariableUpdateListener("status", getRenderer().getComponent().hashCode())
    {
        @Override
        public void handleUpdate(final Event event, final DataTable variableValue) throws EventHandlingException 
        {
            SwingUtilities.invokeLater(new Runnable() 
            {
                @Override
                public void run() 
                {
                    // The color is read from the first record inside the runnable, on the event
                    // thread.
                    Color color = variableValue.rec().getColor("color");

                    MapMarkerCircle marker = markers.get(event.getContext());
                    
                    if (marker != null)
                    {
                        // With no color the marker becomes opaque white. Otherwise the status
                        // color gets opacity ALPHA.
                        color = color != null ? new Color(color.getRed(), color.getGreen(), color.getBlue(), ALPHA) : new Color(255, 255, 255, 255);
                        marker.setBackColor(color);
                        viewer.repaint();
                    }
                }
            });            
        }
    };

    /**
     * Hit radius in pixels: the marker size, but never below 5. For example, size 3 gives 5 and
     * size 12 gives 12.
     */
    private float getThreshold()
    {
        return Math.max(5f, getRenderer().getComponent().getMarkerSize());
    }
    
    /**
     * Adds device selection on double-click and a hover cursor on top of the default panning
     * behavior.
     */
    private class MapController extends DefaultMapController
    {

        public MapController(JMapViewer map)
        {
            super(map);
        }

        @Override
        public void mouseClicked(MouseEvent e)
        {
            if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1)
            {
               String closestPath = null;
               // Starts above any real distance. If no marker has a screen point, closestPath
               // stays null and the distance fails the threshold test, so no click is processed.
               double closestDistance = Integer.MAX_VALUE;
               
               for (Map.Entry<String, MapMarkerCircle> entry : markers.entrySet())
               {
                   // Markers the viewer gives no screen point for are skipped.
                   Point p = viewer.getMapPosition(entry.getValue().getCoordinate());
                   
                   if (p == null)
                   {
                       continue;
                   }
                   
                   // Manhattan distance in pixels. A click at (100,100) and a marker at (103,96)
                   // give 3 + 4 = 7.
                   double distance = Math.abs(e.getX() - p.getX()) + Math.abs(e.getY() - p.getY());
                   
                   if (closestDistance > distance)
                   {
                       closestDistance = distance;
                       closestPath = entry.getKey();
                   }
               }               
               
               Log.WIDGETS.debug("Device clicked on a map: " + closestPath + ", distance: " + closestDistance);
               
               // A strict comparison: with a threshold of 5, a distance of exactly 5 does not open
               // the device.
               if (closestDistance < getThreshold())
               {
                   Context con = getRenderer().getEngine().getServerContextManager().get(closestPath, getRenderer().getEngine().getCallerController());
                   ObjectClickHelper.processClick(con, getRenderer().getEngine().getConnector());
               }
            }
            
            // Always passed on, so the default controller still handles the click.
            super.mouseClicked(e);
        }

        @Override
        public void mouseMoved(MouseEvent e)
        {
            double closestDistance = Integer.MAX_VALUE;
            
            for (Map.Entry<String, MapMarkerCircle> entry : markers.entrySet())
            {
                Point p = viewer.getMapPosition(entry.getValue().getCoordinate());
                
                if (p == null)
                {
                    continue;
                }
                
                double distance = Math.abs(e.getX() - p.getX()) + Math.abs(e.getY() - p.getY());
                
                if (closestDistance > distance)
                {
                    closestDistance = distance;
                }
            }
            
            // Uses the same distance and threshold rule as mouseClicked, so the hand cursor
            // appears exactly where a double-click would open a device.
            viewer.setCursor(closestDistance < getThreshold() ? new Cursor(Cursor.HAND_CURSOR) : new Cursor(Cursor.DEFAULT_CURSOR));
            
            super.mouseMoved(e);
        }
    }
}
