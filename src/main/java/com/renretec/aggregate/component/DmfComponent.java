/*
 * Swing panel base class for the desktop components with three hooks a frame calls: shutdown when
 * the frame closes, readFrameData to save layout data of type T, and writeFrameData to restore it.
 * The base versions do nothing or return null, so subclasses override only the hooks they need.
 */
package com.renretec.aggregate.component;

import javax.swing.JPanel;

/**
 * Base of the desktop components (event log, widgets, dashboards) shown in client frames. A
 * component can hand its frame layout data (of type T) to the frame keeping it and take it back
 * later, and is shut down when its frame closes.
 */
public abstract class DmfComponent<T> extends JPanel
{
	/**
	 * Releases what the component holds (listeners, threads). The base component holds nothing.
	 */
	public void shutdown()
	{
	}
	
	/**
	 * Layout data of the component to be kept by its frame, or null for a component that keeps
	 * none (the base component).
	 */
	public T readFrameData()
	{
		return null;
	}
	
	/**
	 * Restores layout data returned earlier by readFrameData. The base component keeps none and
	 * ignores it.
	 */
	public void writeFrameData(T data)
	{
	}
}
