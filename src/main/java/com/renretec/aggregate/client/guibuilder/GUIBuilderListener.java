/*
 * Callback interface told about selection changes, with the ordered set of selected nodes, and
 * about a container's layout property changes, with the container and the change event.
 */
package com.renretec.aggregate.client.guibuilder;

import com.renretec.aggregate.client.guibuilder.TemplateResourcesTreeModel.TemplateResourceNode;
import com.renretec.aggregate.common.widget.component.WContainer;

import java.beans.PropertyChangeEvent;
import java.util.LinkedHashSet;

public interface GUIBuilderListener
{
	void selectionChanged(LinkedHashSet<TemplateResourceNode> selectedNodes);	
	
    void containerLayoutChanged(WContainer container, PropertyChangeEvent event);
}
