/*
 * Declares an empty interface with no methods, which ButtonsAndMenus implements.
 */
package com.renretec.aggregate.client.guibuilder.modifiers;

public interface IModifier {

}
