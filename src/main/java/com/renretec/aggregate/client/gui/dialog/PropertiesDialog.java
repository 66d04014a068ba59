package com.renretec.aggregate.client.gui.dialog;

import java.awt.BorderLayout;
import java.awt.Window;

import javax.swing.JComponent;

/**
 * OK/Cancel dialog around a properties editor. run() gives OK (0) when the user confirmed the
 * edited properties.
 */
public class PropertiesDialog extends OkCancelDialog
{
	public PropertiesDialog(Window owner, String title, boolean modal, JComponent editor)
	{
		super(owner, title, modal, true);
		
		getContentPane().add(editor, BorderLayout.CENTER);
	}
}
