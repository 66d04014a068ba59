/*
 * An Sdf tagged with a version number that is set once at construction and never changed.
 */
package com.renretec.linkserver.sdf;

/**
 * SDF for one Device Server version, coded as major * 100 + minor (3.25 is 325).
 */
public class VersionSdf extends Sdf
{
  private final int version;
  
  public VersionSdf(int version)
  {
    this.version = version;
  }
  
  public int getVersion()
  {
    return version;
  }
}
