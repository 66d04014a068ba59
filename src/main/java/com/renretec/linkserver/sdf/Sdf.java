/*
 * Collects lines in the order addEntry is called; duplicates and nulls are kept as given.
 */
package com.renretec.linkserver.sdf;

import java.util.ArrayList;
import java.util.List;

/**
 * Contents of an SDF file: its lines, in file order.
 */
public class Sdf
{
  private final List<String> entries = new ArrayList<String>();
  
  public void addEntry(String entry)
  {
    entries.add(entry);
  }
}
