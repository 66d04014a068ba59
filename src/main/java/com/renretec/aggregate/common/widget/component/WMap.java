/*
 * Holds the settings of a map component: the tile source, zoom behaviour, which devices to show
 * and how to place and label them, marker size, a start position, and the credentials some sources
 * need. Every field has a getter and a setter; the setter stores the value as given and fires a
 * property event named after the field, with the old and new values boxed as objects. No setter
 * checks a range or whether a string is one of the constants below, so callers must pass known
 * values.
 */
package com.renretec.aggregate.common.widget.component;

import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.context.WMapContext;

/**
 * Geographic map showing the devices of a mask at their locations, on tiles of a map source.
 */
public class WMap extends WAbstractComponent
{
  /**
   * Ids stored in mapSource; the default is MAP_SOURCE_OSM_MAPNIK.
   */
  public static final String MAP_SOURCE_OSM_MAPNIK = "osmMapnic";
  public static final String MAP_SOURCE_OSM_MAP_QUEST = "osmMapQuest";
  public static final String MAP_SOURCE_BING_ROADMAP = "bingRoadmap";
  public static final String MAP_SOURCE_BING_AERIAL = "bingAerial";
  public static final String MAP_SOURCE_BING_HYBRID = "bingHybrid";
  public static final String MAP_SOURCE_GOOGLE_ROADMAP = "googleRoadmap";
  public static final String MAP_SOURCE_GOOGLE_SATELLITE = "googleSatellite";
  public static final String MAP_SOURCE_GOOGLE_TERRAIN = "googleTerrain";
  public static final String MAP_SOURCE_GOOGLE_HYBRID = "googleHybrid";
  public static final String MAP_SOURCE_YANDEX_MAP = "yandexMap";
  public static final String MAP_SOURCE_YANDEX_SATELLITE = "yandexSatellite";
  public static final String MAP_SOURCE_YANDEX_HYBRID = "yandexHybrid";
  public static final String MAP_SOURCE_2GIS = "2gis";
  
  /**
   * Values for markerSizeType; fixed is the default.
   */
  public static final int MARKER_SIZE_TYPE_FIXED = 0;
  public static final int MARKER_SIZE_TYPE_VARIABLE = 1;
  
  /**
   * Values for locationType.
   */
  public static final int LOCATION_AUTO = 0;
  public static final int LOCATION_GEO = 1;
  public static final int LOCATION_COORDINATES = 2;
  
  /**
   * Zoom detection starts on, with 12 as the stored zoom level.
   */
  private boolean detectZoom = true;
  private int zoom = 12;
  private String mapSource = MAP_SOURCE_OSM_MAPNIK;
  private String deviceMask;
  /**
   * Zero by default.
   */
  private int trackLength;
  /**
   * Expression for each marker's label, kept as given.
   */
  private String labelExpression = "{info$description}";
  /**
   * The literal 2 equals LOCATION_COORDINATES, so new maps start with that location type.
   */
  private int locationType = 2;
  private String geoLocation;
  /**
   * The three credentials start null and are stored and sent in property events like any other
   * property.
   */
  private String googleClientId;
  private String googleApiKey;
  private String bingApiKey;
  /**
   * Marker size 7 with the fixed size type by default.
   */
  private float markerSize = 7.0f;
  private int markerSizeType = MARKER_SIZE_TYPE_FIXED;
  /**
   * Start position stored as floats, so about seven significant digits are kept.
   */
  private float latitude = 51.477222f;
  private float longitude = 0.0f;
  
  public WMap(String name)
  {
    super(name, "map", WMapContext.class, Res.get().getString("wMap"), "gb_component_map", "ls_widgets_map");
    // Starts 400 by 300 pixels.
    setWidth(400);
    setHeight(300);
  }
  
  public boolean isDetectZoom()
  {
    return detectZoom;
  }
  
  public void setDetectZoom(boolean detectZoom)
  {
    Object old = this.detectZoom;
    this.detectZoom = detectZoom;
    firePropertyChange("detectZoom", old, detectZoom);
  }
  
  public int getZoom()
  {
    return zoom;
  }
  
  public void setZoom(int zoom)
  {
    Object old = this.zoom;
    this.zoom = zoom;
    firePropertyChange("zoom", old, zoom);
  }
  
  public String getMapSource()
  {
    return mapSource;
  }
  
  public void setMapSource(String mapSource)
  {
    // Any string is accepted, including one that is none of the MAP_SOURCE constants.
    Object old = this.mapSource;
    this.mapSource = mapSource;
    firePropertyChange("mapSource", old, mapSource);
  }
  
  public String getDeviceMask()
  {
    return deviceMask;
  }
  
  public void setDeviceMask(String deviceMask)
  {
    Object old = this.deviceMask;
    this.deviceMask = deviceMask;
    firePropertyChange("deviceMask", old, deviceMask);
  }
  
  public int getTrackLength()
  {
    return trackLength;
  }
  
  public void setTrackLength(int trackLength)
  {
    Object old = this.trackLength;
    this.trackLength = trackLength;
    firePropertyChange("trackLength", old, trackLength);
  }
  
  public String getLabelExpression()
  {
    return labelExpression;
  }
  
  public void setLabelExpression(String labelExpression)
  {
    Object old = this.labelExpression;
    this.labelExpression = labelExpression;
    firePropertyChange("labelExpression", old, labelExpression);
  }
  
  public int getLocationType()
  {
    return locationType;
  }
  
  public void setLocationType(int locationType)
  {
    // Any int is accepted; values other than the three LOCATION constants are stored too.
    Object old = this.locationType;
    this.locationType = locationType;
    firePropertyChange("locationType", old, locationType);
  }
  
  public String getGeoLocation()
  {
    return geoLocation;
  }
  
  public void setGeoLocation(String geoLocation)
  {
    Object old = this.geoLocation;
    this.geoLocation = geoLocation;
    firePropertyChange("geoLocation", old, geoLocation);
  }
  
  public String getGoogleClientId()
  {
    return googleClientId;
  }
  
  public void setGoogleClientId(String googleClientId)
  {
    Object old = this.googleClientId;
    this.googleClientId = googleClientId;
    firePropertyChange("googleClientId", old, googleClientId);
  }
  
  public String getGoogleApiKey()
  {
    return googleApiKey;
  }
  
  public void setGoogleApiKey(String googleApiKey)
  {
    Object old = this.googleApiKey;
    this.googleApiKey = googleApiKey;
    firePropertyChange("googleApiKey", old, googleApiKey);
  }
  
  public String getBingApiKey()
  {
    return bingApiKey;
  }
  
  public void setBingApiKey(String bingApiKey)
  {
    Object old = this.bingApiKey;
    this.bingApiKey = bingApiKey;
    firePropertyChange("bingApiKey", old, bingApiKey);
  }
  
  public float getMarkerSize()
  {
    return markerSize;
  }
  
  public void setMarkerSize(float markerSize)
  {
    Object old = this.markerSize;
    this.markerSize = markerSize;
    firePropertyChange("markerSize", old, markerSize);
  }
  
  public int getMarkerSizeType()
  {
    return markerSizeType;
  }
  
  public void setMarkerSizeType(int markerSizeType)
  {
    // Values other than the two MARKER_SIZE_TYPE constants are stored as well.
    Object old = this.markerSizeType;
    this.markerSizeType = markerSizeType;
    firePropertyChange("markerSizeType", old, markerSizeType);
  }
  
  public float getLatitude()
  {
    return latitude;
  }
  
  public void setLatitude(float latitude)
  {
    // Not range-checked: values outside -90..90 are stored as given.
    Object old = this.latitude;
    this.latitude = latitude;
    firePropertyChange("latitude", old, latitude);
  }
  
  public float getLongitude()
  {
    return longitude;
  }
  
  public void setLongitude(float longitude)
  {
    // Likewise not checked against -180..180.
    Object old = this.longitude;
    this.longitude = longitude;
    firePropertyChange("longitude", old, longitude);
  }
  }
