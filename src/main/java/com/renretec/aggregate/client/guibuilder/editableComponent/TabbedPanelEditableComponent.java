package com.renretec.aggregate.client.guibuilder.editableComponent;

import com.renretec.aggregate.client.guibuilder.GBWorkPane;
import com.renretec.aggregate.common.widget.context.WDependentContainersHolderContext;

import java.awt.GridBagLayout;

import javax.swing.border.Border;

public class TabbedPanelEditableComponent extends EditableComponent {
  	
	public TabbedPanelEditableComponent(GBWorkPane gbWorkPane, WDependentContainersHolderContext element)
	{
		super(gbWorkPane, element);
		setLayout(new GridBagLayout());
	}
	
	
	@Override
	public Border getEditorModeBorder()
	{
		// A null border leaves the panel without any editor-mode frame.
		return null;
	}

	
	@Override
	public void reviewRepresentation() {}

}
