/*
 * Loads SDF definitions from the sdf subdirectory of a home directory, keyed by a version number
 * taken from each file name, and picks one for a given Device Server version. The constructor does
 * all the loading, so the map is fixed once it returns. selectSdf then chooses the highest loaded
 * version not above the request.
 */
package com.renretec.linkserver.sdf;

import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.TreeMap;

public class SdfManager{
  public static final String SDF_SUBDIR = "sdf/";
  public static final String SDF_FILE_EXTENSION = ".sdf";
  
  private Map<Integer, Sdf> sdfs = new TreeMap<Integer, Sdf>();
  
  public SdfManager(String homeDir) throws AggreGateException
  {
    Log.DEVICESERVER.info("Starting SDF manager");
    
    // homeDir is joined without a separator, so it must already end with one.
    String sdfDirName = homeDir + SDF_SUBDIR;
    FileFilter sdfFilter;
    File sdfDir = new File(sdfDirName);
    
    Log.DEVICESERVER.debug("SDF files directory: " + sdfDirName);
    
    if (!sdfDir.isDirectory())
    {
      Log.DEVICESERVER.debug("SDF directory does not exists: " + sdfDir.getAbsolutePath());
      // With no directory the map stays empty, and selectSdf returns null for every version.
      return;
    }
    
    sdfFilter = new FileFilter()
    {
      public boolean accept(File file)
      {
        if (file.isFile() && file.getName().endsWith(SDF_FILE_EXTENSION))
        {
          return true;
        }
        return false;
      }
    }
    ;
    for (File sdfFile : sdfDir.listFiles(sdfFilter))
    {
      VersionSdf sdf = buildSdf(sdfFile);
      if (sdf != null)
      {
        sdfs.put(sdf.getVersion(), sdf);
      }
    }
  }
  
  private VersionSdf buildSdf(File sdfFile)
  {
    try
    {
      Log.DEVICESERVER.debug("Loading SDF file: " + sdfFile.getAbsolutePath());
      
      // For example "ds_4_12.sdf" splits to "", "4", "12", giving version 4 * 100 + 12 = 412; a
      // name with too few numbers throws, and the error is only logged.
      String[] nums = sdfFile.getName().split("[^0-9]+");
      
      int version = Integer.valueOf(nums[1]) * 100 + Integer.valueOf(nums[2]);

      Log.DEVICESERVER.debug("SDF file '" + sdfFile.getName() + "' has version " + version);
      
      VersionSdf sdf = new VersionSdf(version);
      
      fillSdf(sdf, new FileInputStream(sdfFile));
      
      return sdf;
    }catch (Exception ex)
    {
      Log.DEVICESERVER.warn("Error loading SDF file: " + sdfFile.getAbsolutePath(), ex);
    }
    return null;
  }
  
  public void fillSdf(Sdf sdf, InputStream is) throws IOException
  {
    String line;
    BufferedReader br = new BufferedReader(new InputStreamReader(is));
    
    while ((line = br.readLine()) != null)
    {
      sdf.addEntry(line);
    }
  }
  
  public Sdf selectSdf(int version)
  {
    Integer selectedVer = null;
    for (Integer ver : sdfs.keySet())
    {
      // Keys iterate in ascending order, so the last match is the highest version not above the
      // request: with 300, 412 and 500 loaded, 450 selects 412 and 250 selects none.
      if (ver <= version) selectedVer = ver;
    }
    
    if (selectedVer == null)
    {
      Log.DEVICESERVER.warn("Unable to select SDF for Device Server version " + version);
      return null;
    }
    Log.DEVICESERVER.debug("Selected SDF version " + selectedVer + " for Device Server version " + version);
    return sdfs.get(selectedVer);
  }
  
  
}
