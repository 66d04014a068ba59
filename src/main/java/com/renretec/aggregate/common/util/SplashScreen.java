/*
 * Builds a borderless startup window with a logo above three centered text lines. run packs the
 * window and centers it on the screen. setStatus and setSubStatus can be called from any thread:
 * they change the lower two lines by queueing the change on the Swing event thread, where the
 * changes run in the order they were posted.
 */
package com.renretec.aggregate.common.util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Undecorated window shown while a program starts: a logo, a title, and a status and sub-status
 * line that the starting program updates.
 */
public class SplashScreen extends JWindow
{
	/**
	 * Both labels start as a single space so that their grid rows keep text height before any
	 * status arrives.
	 */
	private final JLabel statusLabel = new JLabel(" ", SwingConstants.CENTER);
	
	private final JLabel subStatusLabel = new JLabel(" ", SwingConstants.CENTER);
	
	public SplashScreen(ImageIcon logo, String title)
	{
		JPanel panel = new JPanel(new BorderLayout(0, 5));
		panel.setBackground(Color.WHITE);
		panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.GRAY), BorderFactory.createEmptyBorder(10, 10, 10, 10)));
		
		panel.add(new JLabel(logo), BorderLayout.CENTER);
		
		// Three equal rows hold the title, status and sub-status; the panel is not opaque, so the
		// white background shows through.
		JPanel texts = new JPanel(new GridLayout(3, 1));
		texts.setOpaque(false);
		JLabel titleLabel = new JLabel(title, SwingConstants.CENTER);
		// The title font is the label's default font made two points larger.
		titleLabel.setFont(titleLabel.getFont().deriveFont(titleLabel.getFont().getSize2D() + 2f));
		texts.add(titleLabel);
		texts.add(statusLabel);
		texts.add(subStatusLabel);
		panel.add(texts, BorderLayout.SOUTH);
		
		getContentPane().add(panel);
	}
	
	/**
	 * Shows the splash screen in the middle of the screen.
	 */
	public void run()
	{
		// pack must run before the location is computed, because centering uses the packed width
		// and height.
		pack();
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		setLocation((screen.width - getWidth()) / 2, (screen.height - getHeight()) / 2);
		setVisible(true);
		toFront();
	}
	
	/**
	 * Shows the current startup step; clears the sub-status.
	 */
	public void setStatus(final String status)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				statusLabel.setText(nonEmpty(status));
				subStatusLabel.setText(" ");
			}
		});
	}
	
	/**
	 * Shows the detail of the current startup step.
	 */
	public void setSubStatus(final String subStatus)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				subStatusLabel.setText(nonEmpty(subStatus));
			}
		});
	}
	
	private static String nonEmpty(String text)
	{
		// An empty label would collapse its line
		return text == null || text.length() == 0 ? " " : text;
	}
}
