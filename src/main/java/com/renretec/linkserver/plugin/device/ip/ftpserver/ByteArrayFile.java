/*
 * Holds a file's name and its whole content in memory; the array is stored and returned as given,
 * without a copy.
 */
package com.renretec.linkserver.plugin.device.ip.ftpserver;

import java.io.UnsupportedEncodingException;

/**
 * The content of a file kept by a CCM file server, read in whole.
 */
public class ByteArrayFile
{
  private final String name;
  private final byte[] data;
  
  public ByteArrayFile(String name, byte[] data)
  {
    this.name = name;
    this.data = data;
  }
  
  public String getName()
  {
    return name;
  }
  
  public byte[] getData()
  {
    return data;
  }
  
  public String toString(String charsetName) throws UnsupportedEncodingException
  {
    // Decodes the bytes with the named charset; an unknown name throws
    // UnsupportedEncodingException.
    return new String(data, charsetName);
  }
}
