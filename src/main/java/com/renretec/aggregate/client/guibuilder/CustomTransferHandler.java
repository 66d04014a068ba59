/*
 * Contract for a component-specific drop handler in the GUI builder: canImport tests a
 * transferable, getImportSuggest supplies text for it, doImport applies it, and insertNewComponent
 * creates a child from a widget key.
 */
package com.renretec.aggregate.client.guibuilder;

import com.renretec.aggregate.client.guibuilder.TemplateResourcesTreeModel.TemplateResourceNode;
import com.renretec.aggregate.common.widget.component.WContainer;

import java.awt.datatransfer.Transferable;

public interface CustomTransferHandler
{

	String getImportSuggest(Transferable importedObj);

	void doImport(Transferable importedObj);

	TemplateResourceNode insertNewComponent(GUIBuilder guiBuilder, String key, WContainer component);

	boolean canImport(Transferable importedObj);

}
