/*
 * Builds a device component's Swing render as a panel with no layout manager. The labels are
 * created from a table of text and positions, and the device image is added either as an SVG
 * canvas or as a plain icon label. Because there is no layout, every child needs explicit bounds.
 * The labels are added before the picture, and Swing paints lower indexes on top, so they sit in
 * front of it. The canvas lookup and disposal helpers let callers find that SVG canvas again to
 * recolour or release it.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.widget.component.WDevice;
import com.renretec.aggregate.common.widget.runtime.util.JVectorDrawingCanvas;

/**
 * Builds the render of a device component: its image (a picture, or an SVG drawing tinted with
 * the device colour) with its text labels placed over it at their x and y.
 */
public class DeviceRendererHelper
{
  /**
   * Labels by text, from a table of the WDevice.LABELS_FORMAT.
   */
  public static Map<String, JLabel> createLabels(DataTable labels)
  {
    // Insertion order is kept, so labels go into the panel in table order. A repeated text
    // replaces the earlier label in the map.
    Map<String, JLabel> res = new LinkedHashMap<String, JLabel>();
    if (labels == null)
    {
      return res;
    }
    for (DataRecord rec : labels)
    {
      String text = rec.getString("text");
      JLabel label = new JLabel(text);
      Dimension size = label.getPreferredSize();
      // Each label takes its preferred size at its record's x and y, since the panel has no layout
      // to size it.
      label.setBounds(rec.getInt("x"), rec.getInt("y"), size.width, size.height);
      res.put(text, label);
    }
    return res;
  }
  
  public static JPanel createRender(WDevice device, Map<String, JLabel> labels)
  {
    JPanel panel = new JPanel(null);
    panel.setOpaque(false);
    for (JLabel label : labels.values())
    {
      panel.add(label);
    }
    Data image = device.getImage();
    if (image != null && image.getData() != null && image.getData().length > 0)
    {
      Component picture = null;
      if (isSvg(image.getData()))
      {
        try
        {
          // The canvas gets a URI built from the device name and also receives the device itself.
          // Any failure while building it leaves the device with no picture.
          JVectorDrawingCanvas canvas = new JVectorDrawingCanvas("file:/" + device.getName() + ".svg", new java.io.ByteArrayInputStream(image.getData()), null, null, null, device);
          canvas.setOpaque(false);
          canvas.setBackground(new Color(0, 0, 0, 0));
          picture = canvas;
        }
        catch (Exception ex)
        {
          picture = null;
        }
      }
      else
      {
        picture = new JLabel(new ImageIcon(image.getData()));
      }
      if (picture != null)
      {
        Dimension size = picture.getPreferredSize();
        // The explicit width and height apply only when both are positive; otherwise the picture
        // keeps its preferred size.
        if (device.getWidth() > 0 && device.getHeight() > 0)
        {
          size = new Dimension(device.getWidth(), device.getHeight());
        }
        picture.setBounds(0, 0, size.width, size.height);
        panel.add(picture);
        panel.setPreferredSize(size);
      }
    }
    return panel;
  }
  
  private static boolean isSvg(byte[] data)
  {
    // Only the first 256 bytes are checked: an "<svg" tag anywhere in them, or a leading XML
    // declaration, counts as SVG.
    String head = new String(data, 0, Math.min(data.length, 256)).toLowerCase();
    return head.contains("<svg") || head.startsWith("<?xml");
  }
  
  public static JVectorDrawingCanvas findVectorDrawingCanvas(Container container)
  {
    for (Component c : container.getComponents())
    {
      if (c instanceof JVectorDrawingCanvas)
      {
        return (JVectorDrawingCanvas) c;
      }
    }
    return null;
  }
  
  public static void stopSVGProcessing(Container container)
  {
    JVectorDrawingCanvas canvas = findVectorDrawingCanvas(container);
    if (canvas != null)
    {
      canvas.dispose();
    }
  }
  
  /**
   * The device's render; repaint runs once it is built.
   */
  public static JPanel createRender(WDevice device, Object renderer, Object viewer, Map<String, JLabel> labels, Runnable repaint)
  {
    JPanel panel = createRender(device, labels);
    if (repaint != null)
    {
      javax.swing.SwingUtilities.invokeLater(repaint);
    }
    return panel;
  }
}
