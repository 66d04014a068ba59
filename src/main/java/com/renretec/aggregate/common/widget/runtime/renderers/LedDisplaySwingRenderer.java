/*
 * Draws a WLedDisplay as a grid of dots. On each paint, the text is drawn into a one-bit bitmap
 * with one pixel per dot, sized from the component's current size. Each bitmap pixel is then
 * filled as a dot in the on or off colour. The preferred size is estimated from the text length,
 * and every property change revalidates and repaints.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.SwingConstants;

import com.renretec.aggregate.common.widget.component.WLedDisplay;
import com.renretec.aggregate.common.widget.context.WLedDisplayContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;

/**
 * A dot matrix showing the component's text: the text is drawn in a small bitmap font, and each
 * pixel becomes a dot, lit in the foreground colour or unlit in the dot-off colour.
 */
public class LedDisplaySwingRenderer extends DefaultSwingComponentRenderer<WLedDisplay, WLedDisplayContext, JComponent, SwingRendererSupport>
{
  /**
   * With one pixel per dot, this font's glyph size decides how many dots each character covers.
   */
  private static final Font DOT_FONT = new Font(Font.MONOSPACED, Font.PLAIN, 9);
  
  public LedDisplaySwingRenderer(WLedDisplayContext componentContext, AbstractSwingWidgetEngine engine)
  {
    super(componentContext, engine);
  }
  
  @Override
  public JComponent createRender()
  {
    JComponent c = new JComponent()
    {
      @Override
      protected void paintComponent(Graphics g)
      {
        paintDots((Graphics2D) g, this);
      }
      
      @Override
      public Dimension getPreferredSize()
      {
        if (isPreferredSizeSet())
        {
          return super.getPreferredSize();
        }
        WLedDisplay led = LedDisplaySwingRenderer.this.getComponent();
        String text = led.getText() != null ? led.getText() : "";
        // The estimate allows six dot columns per character and twelve rows. For example, text AB
        // with 3x3 dots, gaps of 1 and no padding gives 2*6*4 = 48 by 12*4 = 48 pixels.
        int cols = Math.max(1, text.length() * 6);
        // Dot sizes are at least 1 and gaps at least 0, so negative settings cannot make the pitch
        // zero or negative.
        int dx = Math.max(1, led.getDotWidth()) + Math.max(0, led.getHorizontalGap());
        int dy = Math.max(1, led.getDotHeight()) + Math.max(0, led.getVerticalGap());
        Insets p = led.getPadding() != null ? led.getPadding() : new Insets(0, 0, 0, 0);
        return new Dimension(cols * dx + p.left + p.right, 12 * dy + p.top + p.bottom);
      }
    };
    c.setOpaque(true);
    c.setBackground(Color.BLACK);
    c.setForeground(Color.GREEN);
    return c;
  }
  
  private void paintDots(Graphics2D g, JComponent c)
  {
    WLedDisplay led = getComponent();
    if (c.isOpaque())
    {
      g.setColor(c.getBackground());
      g.fillRect(0, 0, c.getWidth(), c.getHeight());
    }
    Insets p = led.getPadding() != null ? led.getPadding() : new Insets(0, 0, 0, 0);
    int dw = Math.max(1, led.getDotWidth());
    int dh = Math.max(1, led.getDotHeight());
    int dx = dw + Math.max(0, led.getHorizontalGap());
    int dy = dh + Math.max(0, led.getVerticalGap());
    // The dot count comes from the actual size, not the text. The 48-pixel-wide example gives 48/4
    // = 12 columns, and an area that is too small still gets one.
    int cols = Math.max(1, (c.getWidth() - p.left - p.right) / dx);
    int rows = Math.max(1, (c.getHeight() - p.top - p.bottom) / dy);
    
    BufferedImage bitmap = new BufferedImage(cols, rows, BufferedImage.TYPE_BYTE_BINARY);
    Graphics2D bg = bitmap.createGraphics();
    bg.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
    bg.setFont(DOT_FONT);
    bg.setColor(Color.WHITE);
    String text = led.getText() != null ? led.getText() : "";
    FontMetrics fm = bg.getFontMetrics();
    int tw = fm.stringWidth(text);
    // Alignment is computed in dots. Text wider than the grid gets a negative x under right or
    // centre alignment and is clipped.
    int x = led.getHorizontalAlignment() == SwingConstants.RIGHT ? cols - tw : led.getHorizontalAlignment() == SwingConstants.CENTER ? (cols - tw) / 2 : 0;
    int y = led.getVerticalAlignment() == SwingConstants.TOP ? fm.getAscent() : led.getVerticalAlignment() == SwingConstants.BOTTOM ? rows - fm.getDescent() : (rows + fm.getAscent() - fm.getDescent()) / 2;
    bg.drawString(text, x, y);
    bg.dispose();
    
    Color on = c.getForeground();
    Color off = led.getDotOffColor();
    for (int row = 0; row < rows; row++)
    {
      for (int col = 0; col < cols; col++)
      {
        // A binary image holds only black and white, so any nonzero RGB means the text set that
        // pixel.
        boolean lit = (bitmap.getRGB(col, row) & 0xFFFFFF) != 0;
        Color color = lit ? on : off;
        // A null off colour skips unlit dots, leaving the background (or nothing, when not opaque)
        // between the lit ones.
        if (color != null)
        {
          g.setColor(color);
          g.fillRect(p.left + col * dx, p.top + row * dy, dw, dh);
        }
      }
    }
  }
  
  @Override
  public void componentPropertyChanged(String property)
  {
    // Base handling runs first; revalidate then picks up a changed preferred size, and repaint
    // redraws the dots.
    super.componentPropertyChanged(property);
    getRender().revalidate();
    getRender().repaint();
  }
}
