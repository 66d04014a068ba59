/*
 * Fixed pair of key code and modifier mask, created through getKeyStroke and compared on both
 * values.
 */
package com.renretec.aggregate.common.action;

/**
 * Keyboard shortcut of an action: a key code (as in java.awt.event.KeyEvent, e.g. 113 for F2) and
 * the modifier mask held with it (0 for none). Kept free of Swing so server code can use it.
 */
public class KeyStroke
{
	private final int keyCode;
	
	private final int modifiers;
	
	private KeyStroke(int keyCode, int modifiers)
	{
		this.keyCode = keyCode;
		this.modifiers = modifiers;
	}
	
	public static KeyStroke getKeyStroke(int keyCode, int modifiers)
	{
		return new KeyStroke(keyCode, modifiers);
	}
	
	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof KeyStroke && keyCode == ((KeyStroke) obj).keyCode && modifiers == ((KeyStroke) obj).modifiers;
	}
	
	@Override
	public int hashCode()
	{
		// Combines both parts, so strokes differing only in modifiers usually hash apart, while
		// equal strokes always hash alike.
		return keyCode * 31 + modifiers;
	}
	
	@Override
	public String toString()
	{
		// For example, key code 113 with modifiers 0 prints 113; with modifiers 2 it prints 113+2.
		return keyCode + (modifiers != 0 ? "+" + modifiers : "");
	}
}
