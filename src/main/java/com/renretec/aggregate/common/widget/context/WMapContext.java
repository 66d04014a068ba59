/*
 * Describes the settings of a map widget component as context variables. A static initializer
 * completes the table formats that are declared without fields, attaches selection lists and
 * enable bindings to them, and then builds one VariableDefinition per setting. The location
 * settings go in a sub-group of the default group. Each instance's createVariableDefinitions takes
 * the inherited set, removes the enabled, opaque and cursor variables, and adds these prebuilt
 * definitions, so every WMapContext shares the same definition objects. Because the definitions
 * are built inside the static block, each format must be complete before its definition is
 * constructed.
 */
package com.renretec.aggregate.common.widget.context;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.field.StringFieldFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.component.WMap;

public class WMapContext extends WAbstractContext<WComponentContext, WMap>
{
  public static final String V_DETECT_ZOOM  = "detectZoom";
  public static final String V_ZOOM  = "zoom";
  public static final String V_MAP_SOURCE  = "mapSource";
  public static final String V_TRACK_LENGTH = "trackLength";
  public static final String V_LABEL_EXPRESSION = "labelExpression";
  public static final String V_LOCATION_TYPE = "locationType";
  public static final String V_GEO_LOCATION  = "geoLocation";
  public static final String V_GOOGLE_CLIENT_ID  = "googleClientId";
  public static final String V_GOOGLE_API_KEY  = "googleApiKey";
  public static final String V_BING_API_KEY  = "bingApiKey";
  public static final String V_MARKER_SIZE  = "markerSize";
  public static final String V_MARKER_SIZE_TYPE  = "markerSizeType";
  public static final String V_LATITUDE  = "latitude";
  public static final String V_LONGITUDE = "longitude";
  public static final String V_DEVICE_MASK      = "deviceMask";

  /**
   * Formats created with only the (1, 1) arguments start without fields. The static block adds
   * their fields and bindings before any definition uses them.
   */
  public static final TableFormat VFT_DETECT_ZOOM  = new TableFormat(1, 1);
  /**
   * Zoom's format string sets A=12 and an L= range of 0 to 21. While detectZoom is true, the
   * binding added in the static block disables this field.
   */
  public static final TableFormat VFT_ZOOM  = new TableFormat(1, 1, "<" + V_ZOOM + "><I><A=12><D=" + Cres.get().getString("wZoomLevel") + "><V=<L=0 21>>");
  public static final TableFormat VFT_MAP_SOURCE  = new TableFormat(1, 1);
  /**
   * The L= range runs from 0 to Integer.MAX_VALUE, so any non-negative int fits it.
   */
  public static final TableFormat VFT_TRACK_LENGTH = new TableFormat(1, 1, "<" + V_TRACK_LENGTH + "><I><D=" + Cres.get().getString("wTrackLength") + "><V=<L=0 " + Integer.MAX_VALUE + ">>");
  public static final TableFormat VFT_LABEL_EXPRESSION = new TableFormat(1, 1, "<" + V_LABEL_EXPRESSION + "><S><A={info$description}><D=" + Cres.get().getString("wLabelExpression") + "><E=expression>");
  /**
   * The mask editor options come from StringFieldFormat.encodeMaskEditorOptions for DeviceContext
   * and are computed once, when the class is initialized.
   */
  public static final TableFormat VFT_DEVICE_MASK = new TableFormat(1, 1, "<" + V_DEVICE_MASK + "><S><F=N><D=" + Cres.get().getString("wDeviceMask") + "><E=contextmask><O=" + StringFieldFormat.encodeMaskEditorOptions(DeviceContext.class) + ">");

  public static final TableFormat VFT_LOCATION_TYPE  = new TableFormat(1, 1);
  public static final TableFormat VFT_GEO_LOCATION  = new TableFormat(1, 1, "<" + V_GEO_LOCATION + "><S><D=" + Cres.get().getString("wLocation") + ">");
  public static final TableFormat VFT_GOOGLE_CLIENT_ID  = new TableFormat(1, 1, "<" + V_GOOGLE_CLIENT_ID + "><S><D=" + Cres.get().getString("wGoogleClientId") + ">");
  public static final TableFormat VFT_GOOGLE_API_KEY  = new TableFormat(1, 1, "<" + V_GOOGLE_API_KEY + "><S><D=" + Cres.get().getString("wGoogleApiKey") + ">");
  public static final TableFormat VFT_BING_API_KEY  = new TableFormat(1, 1, "<" + V_BING_API_KEY + "><S><D=" + Cres.get().getString("wBingApiKey") + ">");
  public static final TableFormat VFT_MARKER_SIZE  = new TableFormat(1, 1, "<" + V_MARKER_SIZE + "><F><A=7.0><D=" + Cres.get().getString("wMarkerSize") + ">");
  public static final TableFormat VFT_MARKER_SIZE_TYPE  = new TableFormat(1, 1);
  /**
   * Latitude is limited to -90 to 90 here, and longitude on the next line to -180 to 180.
   */
  public static final TableFormat VFT_LATITUDE  = new TableFormat(1, 1, "<" + V_LATITUDE + "><F><A=51.477222><D=" + Cres.get().getString("latitude") + "><V=<L=-90 90>>");
  public static final TableFormat VFT_LONGITUDE = new TableFormat(1, 1, "<" + V_LONGITUDE + "><F><A=0.0><D=" + Cres.get().getString("longitude") + "><V=<L=-180 180>>");

  /**
   * These definitions are static and are assigned once, in the static block; the same instances
   * are handed to every WMapContext.
   */
  private static VariableDefinition VD_DETECT_ZOOM;
  private static VariableDefinition VD_ZOOM;
  private static VariableDefinition VD_MAP_SOURCE;
  private static VariableDefinition VD_TRACK_LENGTH;
  private static VariableDefinition VD_LABEL_EXPRESSION;
  private static VariableDefinition VD_DEVICE_MASK;
  private static VariableDefinition VD_GOOGLE_CLIENT_ID;
  private static VariableDefinition VD_GOOGLE_API_KEY;
  private static VariableDefinition VD_BING_API_KEY;
  private static VariableDefinition VD_MARKER_SIZE;
  private static VariableDefinition VD_MARKER_SIZE_TYPE; 
  
  /**
   * GROUP_LOCATION is a blank final, so the static block must assign it exactly once. It must also
   * be assigned before the four location definitions that use it as their group.
   */
  public static final String GROUP_LOCATION;
  private static VariableDefinition VD_LOCATION_TYPE;
  private static VariableDefinition VD_GEO_LOCATION;
  private static VariableDefinition VD_LATITUDE;
  private static VariableDefinition VD_LONGITUDE;

  static
  {
    // Detect zoom is a boolean (B) field; it is added here because VFT_DETECT_ZOOM was created
    // empty.
    FieldFormat ff = FieldFormat.create("<" + V_DETECT_ZOOM + "><B><D=" + Cres.get().getString("wZoomDetect") + ">");

    VFT_DETECT_ZOOM.addField(ff);
    String ref = V_ZOOM + "$#enabled";
    String exp = "!{" + V_DETECT_ZOOM + "}";

    // The reference zoom$#enabled targets the enabled property of the zoom field, and the
    // expression !{detectZoom} makes zoom editable only while detection is off.
    VFT_DETECT_ZOOM.addBinding(ref, exp);

    // The map source is a string whose A= value is the Mapnik source constant. Each
    // addSelectionValue pairs a WMap source constant with the label shown for it, built partly
    // from localized Cres strings.
    ff = FieldFormat.create("<" + V_MAP_SOURCE + "><S><A=" + WMap.MAP_SOURCE_OSM_MAPNIK + "><D=" + Cres.get().getString("wMapSource") + ">");
    ff.addSelectionValue(WMap.MAP_SOURCE_OSM_MAPNIK, "Open Street Map - Mapnic");
    ff.addSelectionValue(WMap.MAP_SOURCE_OSM_MAP_QUEST, "Open Street Map - MapQuest");
    ff.addSelectionValue(WMap.MAP_SOURCE_BING_ROADMAP, "Bing Maps - " + Cres.get().getString("wRoadmap"));
    ff.addSelectionValue(WMap.MAP_SOURCE_BING_AERIAL, "Bing Maps - " + Cres.get().getString("wAerial"));
    ff.addSelectionValue(WMap.MAP_SOURCE_BING_HYBRID, "Bing Maps - " + Cres.get().getString("wHybrid"));
    ff.addSelectionValue(WMap.MAP_SOURCE_GOOGLE_ROADMAP, "Google Maps - " + Cres.get().getString("wRoadmap"));
    ff.addSelectionValue(WMap.MAP_SOURCE_GOOGLE_SATELLITE, "Google Maps - " + Cres.get().getString("wSatellite"));
    ff.addSelectionValue(WMap.MAP_SOURCE_GOOGLE_TERRAIN, "Google Maps - " + Cres.get().getString("wTerrain"));
    ff.addSelectionValue(WMap.MAP_SOURCE_GOOGLE_HYBRID, "Google Maps - " + Cres.get().getString("wHybrid"));
    ff.addSelectionValue(WMap.MAP_SOURCE_YANDEX_MAP, "Yandex Maps - " + Cres.get().getString("wRoadmap"));
    ff.addSelectionValue(WMap.MAP_SOURCE_YANDEX_SATELLITE, "Yandex Maps - " + Cres.get().getString("wSatellite"));
    ff.addSelectionValue(WMap.MAP_SOURCE_YANDEX_HYBRID, "Yandex Maps - " + Cres.get().getString("wHybrid"));
    ff.addSelectionValue(WMap.MAP_SOURCE_2GIS, "2GIS");
    
    // ff is reassigned for the next field right after this, so it has to be added to its format
    // first.
    VFT_MAP_SOURCE.addField(ff);

    // Location types: 0 - auto, 1 - geographic location, 2 - latitude/longitude
    ff = FieldFormat.create("<" + V_LOCATION_TYPE + "><I><A=" + WMap.LOCATION_COORDINATES + "><D=" + Cres.get().getString("type") + ">");
    // The A= value is LOCATION_COORDINATES, so with the bindings below a new map starts with
    // latitude and longitude enabled and geoLocation disabled.
    ff.addSelectionValue(WMap.LOCATION_AUTO, Cres.get().getString("wLocationAuto"));
    ff.addSelectionValue(WMap.LOCATION_GEO, Cres.get().getString("wLocationGeo"));
    ff.addSelectionValue(WMap.LOCATION_COORDINATES, Cres.get().getString("latitude") + "/" + Cres.get().getString("longitude"));

    VFT_LOCATION_TYPE.addField(ff);
    
    // Each binding sets one field's enabled state from the current type. With LOCATION_GEO only
    // geoLocation is enabled; with LOCATION_COORDINATES only latitude and longitude are; with
    // LOCATION_AUTO all three are disabled.
    ref = V_GEO_LOCATION + "$#enabled";
    exp = "{" + V_LOCATION_TYPE + "} == " + WMap.LOCATION_GEO;

    VFT_LOCATION_TYPE.addBinding(ref, exp);

    ref = V_LATITUDE + "$#enabled";
    exp = "{" + V_LOCATION_TYPE + "} == " + WMap.LOCATION_COORDINATES;

    VFT_LOCATION_TYPE.addBinding(ref, exp);
    
    // Longitude needs its own binding even though the expression matches latitude's, because each
    // ref names a single field.
    ref = V_LONGITUDE + "$#enabled";
    exp = "{" + V_LOCATION_TYPE + "} == " + WMap.LOCATION_COORDINATES;

    VFT_LOCATION_TYPE.addBinding(ref, exp);

    // Marker size type is an integer whose A= value is MARKER_SIZE_TYPE_FIXED. getField(0) reaches
    // the field just added because the format had no fields before.
    VFT_MARKER_SIZE_TYPE.addField(FieldFormat.create("<" + V_MARKER_SIZE_TYPE + "><I><A=" + WMap.MARKER_SIZE_TYPE_FIXED + "><D=" + Cres.get().getString("wMarkerSizeType") + ">"));
    VFT_MARKER_SIZE_TYPE.getField(0).addSelectionValue(WMap.MARKER_SIZE_TYPE_FIXED, Cres.get().getString("wMarkerSizeTypeFixed"));
    VFT_MARKER_SIZE_TYPE.getField(0).addSelectionValue(WMap.MARKER_SIZE_TYPE_VARIABLE, Cres.get().getString("wMarkerSizeTypeVariable"));

    // Each definition pairs its name with the format built above and a localized description.
    // Those created before GROUP_LOCATION go in ContextUtils.GROUP_DEFAULT.
    VD_DETECT_ZOOM = new VariableDefinition(V_DETECT_ZOOM, VFT_DETECT_ZOOM, true, true, Cres.get().getString("wZoomDetect"), ContextUtils.GROUP_DEFAULT);
    VD_ZOOM = new VariableDefinition(V_ZOOM, VFT_ZOOM, true, true, Cres.get().getString("wZoomLevel"), ContextUtils.GROUP_DEFAULT);
    VD_MAP_SOURCE = new VariableDefinition(V_MAP_SOURCE, VFT_MAP_SOURCE, true, true, Cres.get().getString("wMapSource"), ContextUtils.GROUP_DEFAULT);
    VD_TRACK_LENGTH = new VariableDefinition(V_TRACK_LENGTH, VFT_TRACK_LENGTH, true, true, Cres.get().getString("wTrackLength"), ContextUtils.GROUP_DEFAULT);
    VD_LABEL_EXPRESSION = new VariableDefinition(V_LABEL_EXPRESSION, VFT_LABEL_EXPRESSION, true, true, Cres.get().getString("wLabelExpression"), ContextUtils.GROUP_DEFAULT);
    VD_DEVICE_MASK = new VariableDefinition(V_DEVICE_MASK, VFT_DEVICE_MASK, true, true, Cres.get().getString("wDeviceMask"), ContextUtils.GROUP_DEFAULT);
    
    VD_GOOGLE_CLIENT_ID = new VariableDefinition(V_GOOGLE_CLIENT_ID, VFT_GOOGLE_CLIENT_ID, true, true, Cres.get().getString("wGoogleClientId"), ContextUtils.GROUP_DEFAULT);
    VD_GOOGLE_API_KEY = new VariableDefinition(V_GOOGLE_API_KEY, VFT_GOOGLE_API_KEY, true, true, Cres.get().getString("wGoogleApiKey"), ContextUtils.GROUP_DEFAULT);
    VD_BING_API_KEY = new VariableDefinition(V_BING_API_KEY, VFT_BING_API_KEY, true, true, Cres.get().getString("wBingApiKey"), ContextUtils.GROUP_DEFAULT);

    VD_MARKER_SIZE = new VariableDefinition(V_MARKER_SIZE, VFT_MARKER_SIZE, true, true, Cres.get().getString("wMarkerSize"), ContextUtils.GROUP_DEFAULT);
    VD_MARKER_SIZE_TYPE = new VariableDefinition(V_MARKER_SIZE_TYPE, VFT_MARKER_SIZE_TYPE, true, true, Cres.get().getString("wMarkerSizeType"), ContextUtils.GROUP_DEFAULT);
    // The location group is derived from GROUP_DEFAULT and the localized location label.
    GROUP_LOCATION = ContextUtils.createGroup(ContextUtils.GROUP_DEFAULT, Cres.get().getString("wLocation"));
    VD_LOCATION_TYPE = new VariableDefinition(V_LOCATION_TYPE, VFT_LOCATION_TYPE, true, true, Cres.get().getString("type"), GROUP_LOCATION);
    VD_GEO_LOCATION = new VariableDefinition(V_GEO_LOCATION, VFT_GEO_LOCATION, true, true, Cres.get().getString("wLocationGeo"), GROUP_LOCATION);
    VD_LATITUDE = new VariableDefinition(V_LATITUDE, VFT_LATITUDE, true, true, Cres.get().getString("latitude"), GROUP_LOCATION);
    VD_LONGITUDE = new VariableDefinition(V_LONGITUDE, VFT_LONGITUDE, true, true, Cres.get().getString("longitude"), GROUP_LOCATION);
  }
 
  public WMapContext(WMap component, WidgetTemplate widget)
  {
    super(component, widget);
  }

  @Override
  protected void createVariableDefinitions()
  {
    // The inherited set is built first. Enabled, opaque and cursor are then taken out of it before
    // the map definitions are added.
    super.createVariableDefinitions();

    removeVariableDefinition(V_ENABLED);
    removeVariableDefinition(V_OPAQUE);
    removeVariableDefinition(V_CURSOR);
            
    // The four location definitions are added alongside the others, but each keeps GROUP_LOCATION
    // as its group.
    addVariableDefinition(VD_DETECT_ZOOM);
    addVariableDefinition(VD_ZOOM);
    addVariableDefinition(VD_MAP_SOURCE);
    addVariableDefinition(VD_DEVICE_MASK);
    addVariableDefinition(VD_TRACK_LENGTH);
    addVariableDefinition(VD_LABEL_EXPRESSION);
    addVariableDefinition(VD_LOCATION_TYPE);
    addVariableDefinition(VD_GEO_LOCATION);
    addVariableDefinition(VD_GOOGLE_CLIENT_ID);
    addVariableDefinition(VD_GOOGLE_API_KEY);
    addVariableDefinition(VD_BING_API_KEY);
    addVariableDefinition(VD_MARKER_SIZE);
    addVariableDefinition(VD_MARKER_SIZE_TYPE);
    addVariableDefinition(VD_LATITUDE);
    addVariableDefinition(VD_LONGITUDE);
  }
}
