/*
 * Plain holder for what the browser of one session reported about itself. No setter checks its
 * value, so fields never set stay at the Java defaults: null for the names and 0 for the version
 * and window size. Readers must therefore treat null or 0 as not told.
 */
package com.renretec.web.integration;

/**
 * What the browser of a session told about itself: operating system, browser name and version, and
 * the size of its window.
 */
public class UserAgentInfo {

  private String operatingSystem;
  private String browser;
  /**
   * Kept as a float, so a version such as 9.5 survives but a dotted version with more parts cannot
   * be held exactly.
   */
  private float browserVersion;
  /**
   * Width and height stay 0 until the page reports them, so code that divides by them must check
   * for 0 first.
   */
  private int clientWidth;
  private int clientHeight;

  public String getOperatingSystem() {
    return operatingSystem;
  }

  public void setOperatingSystem(String operatingSystem) {
    this.operatingSystem = operatingSystem;
  }

  /**
   * Browser name, e.g. "Firefox", "Chrome" or "Explorer"; null when not told.
   */
  public String getBrowser() {
    return browser;
  }

  public void setBrowser(String browser) {
    this.browser = browser;
  }

  /**
   * Browser version, 0 when not told.
   */
  public float getBrowserVersion() {
    return browserVersion;
  }

  public void setBrowserVersion(float browserVersion) {
    this.browserVersion = browserVersion;
  }

  public int getClientWidth() {
    return clientWidth;
  }

  public void setClientWidth(int clientWidth) {
    this.clientWidth = clientWidth;
  }

  public int getClientHeight() {
    return clientHeight;
  }

  public void setClientHeight(int clientHeight) {
    this.clientHeight = clientHeight;
  }
}
