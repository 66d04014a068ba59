/*
 * Lets a container layout report the names of the constraint variables it adds to its children's
 * contexts.
 */
package com.renretec.aggregate.common.widget.context;

import java.util.List;

/**
 * What a container layout shows in its children's contexts: the names of their constraint
 * variables.
 */
public interface ContainerContextLayoutHelper
{
  List<String> getConstraintsPropertiesForLayout();
}
