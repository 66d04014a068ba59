/*
 * The editor is loaded once, in the constructor, before the dialog can be shown. The OK path
 * overrides the base class so that a failed save leaves the dialog open.
 */
package com.renretec.aggregate.client.gui.dialog;

import java.awt.BorderLayout;
import java.awt.Window;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.component.propertieseditor.PropertiesEditor;

/**
 * OK/Cancel dialog around a properties editor, which it loads. OK writes the edited properties
 * through the editor and closes the dialog only if that succeeded; run() then gives OK (0).
 */
public class PropertiesDialog extends OkCancelDialog
{
	private final PropertiesEditor editor;
	
	public PropertiesDialog(Window owner, String title, boolean modal, PropertiesEditor editor)
	{
		super(owner, title, modal, true);
		
		this.editor = editor;
		
		// Loaded once here, so running the dialog again shows the editor's current contents
		// without reloading them.
		editor.load();
		getContentPane().add(editor, BorderLayout.CENTER);
	}
	
	@Override
	protected void okAction()
	{
		try
		{
			// When the save reports false the dialog stays open and run()'s result stays CANCEL.
			if (editor.saveSynchronously())
			{
				close(OK);
			}
		}
		catch (InterruptedException ex)
		{
			Log.GUI.warn("Interrupted while saving properties", ex);
			// Restores the interrupt flag that the catch cleared. The dialog stays open.
			Thread.currentThread().interrupt();
		}
	}
}
