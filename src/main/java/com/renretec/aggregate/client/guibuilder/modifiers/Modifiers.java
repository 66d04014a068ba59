/*
 * Picks the property-editor customizer for a widget component.
 */
package com.renretec.aggregate.client.guibuilder.modifiers;

import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.component.WSubWidget;

public class Modifiers {

	/**
	 * Sub-widgets get only the base binding actions; every other component also gets the
	 * custom-property button and actions.
	 */
	public static ButtonsAndMenus buttonsAndMenus(WComponent component) {
		return component instanceof WSubWidget ? new ButtonsAndMenus() : new CustomPropertiesButtonsAndMenus();
	}
}
