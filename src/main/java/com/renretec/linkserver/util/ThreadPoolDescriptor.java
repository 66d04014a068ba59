/*
 * Descriptor objects act as registry keys in ThreadPoolManager; the description only labels the
 * pool in log text and toString output.
 */
package com.renretec.linkserver.util;

/**
 * Names a thread pool registered with the ThreadPoolManager. Two descriptors are equal only when
 * they are the same object.
 */
public class ThreadPoolDescriptor {

  private final String description;

  public ThreadPoolDescriptor(String description) {
    this.description = description;
  }

  public String getDescription() {
    return description;
  }

  @Override
  public String toString() {
    return description;
  }
}
