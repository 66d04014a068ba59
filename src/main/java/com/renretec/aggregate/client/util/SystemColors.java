package com.renretec.aggregate.client.util;

import java.awt.Color;
import java.awt.SystemColor;

/**
 * Colours of the desktop that client parts and widgets start from.
 */
public class SystemColors
{
  /**
   * Background of controls (panels, buttons), as a plain colour so that it can be stored.
   */
  public static final Color CONTROL = new Color(SystemColor.control.getRGB());
}
