/*
 * Copies a device context's path, and its description or name, onto a WDevice. It then applies the
 * image, labels and matrix colour the caller passes, leaving each one unchanged when it is null.
 */
package com.renretec.aggregate.common.widget;

import java.awt.Color;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.widget.component.WDevice;

/**
 * Sets up device components.
 */
public class WDeviceHelper
{
  /**
   * Points a device component at a device context: the device path, the component's name shown as
   * its tooltip, the image and labels when given, and the colour of the status matrix.
   * 
   * @param image
   *          front panel image, or null to keep the current one
   * @param labels
   *          labels (WDevice.LABELS_FORMAT), or null to keep the current ones
   */
  public static void setupDeviceWidget(WDevice device, Context deviceContext, WidgetTemplate widget, Data image, DataTable labels, Color matrixColor)
  {
    device.setDevice(deviceContext.getPath());
    // When the description is null, the tooltip falls back to the context's name.
    device.setToolTipText(deviceContext.getDescription() != null ? deviceContext.getDescription() : deviceContext.getName());
    if (image != null)
    {
      device.setImage(image);
    }
    if (labels != null)
    {
      device.setLabels(labels);
    }
    if (matrixColor != null)
    {
      device.setColor(matrixColor);
    }
  }
}
