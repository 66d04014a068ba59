/*
 * Defines the single-record table format for a device's generic properties, plus a bean with one
 * field for each field of that format, matching by name. The static block builds FORMAT once, when
 * the class is loaded. It adds name and description fields with validators, and a type field whose
 * choices come from the controllers registered in the server's device manager. It then adds the
 * synchronization, suspend, status, time zone, metadata and cache settings, and expression fields
 * for dependency, status, color, latitude and longitude. Both constructors pass FORMAT to
 * AggreGateBean; one of them also passes a DataRecord.
 */
package com.renretec.linkserver.device;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.data.TimeZones;
import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.field.LongFieldFormat;
import com.renretec.aggregate.common.datatable.validator.LimitsValidator;
import com.renretec.aggregate.common.datatable.validator.ValidatorHelper;
import com.renretec.aggregate.common.device.GenericPropertiesConstants;
import com.renretec.aggregate.common.device.ServerDeviceController;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;

/**
 * Generic properties of the device.
 */
public class GenericProperties extends AggreGateBean implements GenericPropertiesConstants
{
  /**
   * Created with 1 and 1 as its record limits; fields and bindings are added in the static block
   * below.
   */
  public static final TableFormat FORMAT = new TableFormat(1, 1);

  /**
   * Runs once at class load and calls Server.getDeviceManager() at that moment, so controllers
   * registered afterwards never appear among the type choices.
   */
  static
  {
    // Fields are described by encoded strings; here the D and H tags receive the localized
    // device-name text and its help text.
    FieldFormat name = FieldFormat.create("<name><S><F=C><D=" +
        Cres.get().getString("devDeviceName") + "><H=" + Cres.get().getString("devDeviceNameHelp") + ">");
    // Names must pass both the syntax validator and the length validator from ValidatorHelper.
    name.addValidator(ValidatorHelper.NAME_SYNTAX_VALIDATOR);
    name.addValidator(ValidatorHelper.NAME_LENGTH_VALIDATOR);
    FORMAT.addField(name);

    FieldFormat description = FieldFormat.create("<description><S><F=C><D=" +
        Cres.get().getString("devDeviceDesc") + "><H=" + Cres.get().getString("devDeviceDescHelp") + ">");
    // The description is checked by a LimitsValidator with bounds 0 and 100 and by the description
    // syntax validator.
    description.addValidator(new LimitsValidator(0, 100));
    description.addValidator(ValidatorHelper.DESCRIPTION_SYNTAX_VALIDATOR);
    FORMAT.addField(description);

    FieldFormat type = FieldFormat.create("<type><S><D=" + Lsres.get().getString("devDeviceType") + "><H=" +
        Lsres.get().getString("devDeviceTypeHelp") + ">");

    // Each registered controller is instantiated just to read its type id and display name, in
    // DeviceManager's registration order, so "generic" comes first.
    for (ServerDeviceController dc : Server.getDeviceManager().getControllers())
    {
      type.addSelectionValue(dc.getType(), dc.getTypeName());
    }

    // The default "generic" matches the controller that DeviceManager registers in its
    // constructor.
    type.setDefault("generic");

    FORMAT.addField(type);

    // syncPeriod is a long edited as a period, and its validator option is built with bounds 1 and
    // Long.MAX_VALUE.
    FieldFormat ff = FieldFormat.create("<syncPeriod><L><F=N><D=" + Lsres.get().getString("devSyncPeriod") + "><H=" + Lsres.get().getString("devSyncPeriodHelp") + "><E=period><V=<L=1 " + Long.MAX_VALUE + ">>");
    FORMAT.addField(ff);

    FORMAT.addField(FieldFormat.create("<interruptOnError><B><A=0><D=" + Lsres.get().getString("devInterruptSyncOnError") + "><H=" + Lsres.get().getString("devInterruptSyncOnErrorHelp") + ">"));
    FORMAT.addField(FieldFormat.create("<suspend><B><A=0><D=" + Lsres.get().getString("devSuspendDevice") + "><H=" + Lsres.get().getString("devSuspendDeviceHelp") + ">"));
    FORMAT.addField(FieldFormat.create("<extendedStatus><B><A=0><D=" + Lsres.get().getString("devEnableExtendedStatus") + "><H=" + Lsres.get().getString("devEnableExtendedStatusHelp") + ">"));
    ff = FieldFormat.create("<timeZone><S><F=N>" +
        "<D=" + Cres.get().getString("timezone") + ">" +
        "<H=" + Lsres.get().getString("devTimezoneHelp") + ">");
    // The time zone choices come from TimeZones.getSelectionValues(true).
    ff.setSelectionValues(TimeZones.getSelectionValues(true));
    FORMAT.addField(ff);
    
    // Metadata mode is an integer with three choices: 0, 1 and 2, labelled with the none, normal
    // and full texts.
    ff = FieldFormat.create("<metadata><I><A=1><D=" + Lsres.get().getString("devMetadataMode") + "><H=" + Lsres.get().getString("devMetadataModeHelp") + ">");
    ff.addSelectionValue(0, Lsres.get().getString("devMetadataModeNone"));
    ff.addSelectionValue(1, Lsres.get().getString("devMetadataModeNormal"));
    ff.addSelectionValue(2, Lsres.get().getString("devMetadataModeFull"));

    FORMAT.addField(ff);
    
    // Cache mode has two choices: 0 with the database text and 1 with the memory text.
    ff = FieldFormat.create("<cache><I><A=0><D=" + Lsres.get().getString("devCacheMode") + "><H=" + Lsres.get().getString("devCacheModeHelp") + ">");
    ff.addSelectionValue(0, Lsres.get().getString("devCacheModeDatabase"));
    ff.addSelectionValue(1, Lsres.get().getString("devCacheModeMemory"));

    FORMAT.addField(ff);
    
    // The dependency, status, color, latitude and longitude fields are all strings edited as
    // expressions, and each gets an options binding at the end of this block.
    FORMAT.addField(FieldFormat.create("<dependency><S><F=N>" +
        "<D=" + Lsres.get().getString("devDependencyExpression") + ">" +
        "<H=" + Lsres.get().getString("devDependencyExpressionHelp") + ">" +
        "<E=expression>"));
    
    FORMAT.addField(FieldFormat.create("<status><S><F=N>" +
        "<D=" + Lsres.get().getString("devStatusExpression") + ">" +
        "<H=" + Lsres.get().getString("devStatusExpressionHelp") + ">" +
        "<E=expression>"));
    
    FORMAT.addField(FieldFormat.create("<color><S><F=N>" +
        "<D=" + Lsres.get().getString("devColorExpression") + ">" +
        "<H=" + Lsres.get().getString("devColorExpressionHelp") + ">" +
        "<E=expression>"));
    
    FORMAT.addField(FieldFormat.create("<latitude><S><F=N>" +
        "<D=" + Lsres.get().getString("devLatitudeExpression") + ">" +
        "<H=" + Lsres.get().getString("devLatitudeExpressionHelp") + ">" +
        "<E=expression>"));
    
    FORMAT.addField(FieldFormat.create("<longitude><S><F=N>" +
        "<D=" + Lsres.get().getString("devLongitudeExpression") + ">" +
        "<H=" + Lsres.get().getString("devLongitudeExpressionHelp") + ">" +
        "<E=expression>"));

    // Period editor options come from LongFieldFormat.encodePeriodEditorOptions(3, 8); the
    // matching bean field is a Long.
    ff = FieldFormat.create("<locationStoragePeriod><L><F=N><D=" + Lsres.get().getString("devLocationStoragePeriod") + "><H=" + Lsres.get().getString("devLocationStoragePeriodHelp") + "><E=period><O=" + LongFieldFormat.encodePeriodEditorOptions(3, 8) + ">");
    FORMAT.addField(ff);

    FORMAT.addField(FieldFormat.create("<offlineAlert><B><A=1><D=" + Lsres.get().getString("devEnableOfflineAlert") + "><H=" + Lsres.get().getString("devEnableOfflineAlertHelp") + ">"));
    
    String ref = "dependency#options";
    String exp = "expressionEditorOptions({.:})";
    // Each of the five expression fields gets the same options expression, so their editors are
    // set up alike; a new expression field needs its own binding here.
    FORMAT.addBinding(ref, exp);
    
    ref = "status#options";
    exp = "expressionEditorOptions({.:})";
    FORMAT.addBinding(ref, exp);
  
    ref = "color#options";
    exp = "expressionEditorOptions({.:})";
    FORMAT.addBinding(ref, exp);
    
    ref = "latitude#options";
    exp = "expressionEditorOptions({.:})";
    FORMAT.addBinding(ref, exp);
    
    ref = "longitude#options";
    exp = "expressionEditorOptions({.:})";
    FORMAT.addBinding(ref, exp);
  }


  /**
   * Every bean field carries the same name as a FORMAT field, so adding or renaming one means
   * changing the other to match.
   */
  private String name;

  private String description;

  private String type;

  private boolean suspend;

  private boolean extendedStatus;

  private String timeZone;

  /**
   * metadata and cache hold the integer codes listed in the static block; the setters accept any
   * int without checking.
   */
  private int metadata;

  private int cache;
  
  private String dependency;
  
  /**
   * The setter does no range check; the bounds declared on the syncPeriod field are not applied
   * here.
   */
  private long syncPeriod;
  
  private boolean interruptOnError;
  
  private String status;
  
  private String color;
  
  private String latitude;
  
  private String longitude;

  /**
   * Declared as Long rather than long so it can hold null.
   */
  private Long locationStoragePeriod;

  private boolean offlineAlert;
  
  public GenericProperties()
  {
    // No record is passed here, only FORMAT.
    super(GenericProperties.FORMAT);
  }
  
  public GenericProperties(DataRecord data)
  {
    // Passes the given record to AggreGateBean together with FORMAT.
    super(GenericProperties.FORMAT, data);
  }
  
  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public String getDescription()
  {
    return description;
  }

  public void setDescription(String description)
  {
    this.description = description;
  }

  public String getType()
  {
    return type;
  }

  public void setType(String type)
  {
    this.type = type;
  }

  public boolean isSuspend()
  {
    return suspend;
  }

  public void setSuspend(boolean suspend)
  {
    this.suspend = suspend;
  }

  public boolean isExtendedStatus()
  {
    return extendedStatus;
  }

  public void setExtendedStatus(boolean extendedStatus)
  {
    this.extendedStatus = extendedStatus;
  }

  public String getDependency()
  {
    return dependency;
  }

  public void setDependency(String dependency)
  {
    this.dependency = dependency;
  }

  public String getTimeZone()
  {
    return timeZone;
  }

  public void setTimeZone(String timeZone)
  {
    this.timeZone = timeZone;
  }

  public int getMetadata()
  {
    return metadata;
  }

  public void setMetadata(int metadata)
  {
    this.metadata = metadata;
  }

  public int getCache()
  {
    return cache;
  }

  public void setCache(int cache)
  {
    this.cache = cache;
  }

  public long getSyncPeriod()
  {
    return syncPeriod;
  }

  public void setSyncPeriod(long syncPeriod)
  {
    this.syncPeriod = syncPeriod;
  }

  public boolean isInterruptOnError()
  {
    return interruptOnError;
  }

  public void setInterruptOnError(boolean interruptOnError)
  {
    this.interruptOnError = interruptOnError;
  }

  public String getStatus()
  {
    return status;
  }

  public void setStatus(String status)
  {
    this.status = status;
  }
  
  public String getColor()
  {
    return color;
  }

  public void setColor(String color)
  {
    this.color = color;
  }

  public String getLatitude()
  {
    return latitude;
  }

  public void setLatitude(String latitude)
  {
    this.latitude = latitude;
  }

  public String getLongitude()
  {
    return longitude;
  }

  public void setLongitude(String longitude)
  {
    this.longitude = longitude;

  }

  public Long getLocationStoragePeriod()
  {
    return locationStoragePeriod;
  }

  public void setLocationStoragePeriod(Long locationStoragePeriod)
  {
    this.locationStoragePeriod = locationStoragePeriod;
  }


  public boolean isOfflineAlert()
  {
    return offlineAlert;
  }

  public void setOfflineAlert(boolean offlineAlert)
  {
    this.offlineAlert = offlineAlert;
  }
}
