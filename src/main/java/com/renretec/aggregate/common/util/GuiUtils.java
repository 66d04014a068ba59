/*
 * Centers windows and components on the screen, packing a window first when asked so that it is
 * centered at its final size.
 */
package com.renretec.aggregate.common.util;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;

/**
 * Helpers for placing windows on the screen.
 */
public class GuiUtils
{
	/**
	 * Moves the component to the middle of the screen, keeping its size.
	 */
	public static void centerComponent(Component component)
	{
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension size = component.getSize();
		// Clamping at 0 keeps the top left corner on screen for a window larger than the screen: a
		// 2000-pixel-wide window on a 1920-pixel screen gets x = 0, not -40.
		component.setLocation(Math.max(0, (screen.width - size.width) / 2), Math.max(0, (screen.height - size.height) / 2));
	}
	
	/**
	 * Centers the window on the screen, first sizing it to its contents when pack is true.
	 */
	public static void center(Window window, boolean pack)
	{
		if (pack)
		{
			window.pack();
		}
		centerComponent(window);
	}
}
