/*
 * Keeps a widget's resource tree as a flat map from ID to resource, with each resource linking to
 * its parent; children are found by scanning the map for that parent. rebuildFromWidget resets the
 * map to a lone root, then walks the root panel's components depth first, then adds the button
 * groups. Every public method is synchronized on the model. IDs are unique across components and
 * button groups.
 */
package com.renretec.aggregate.common.widget.engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.component.WButtonGroup;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.component.WContainer;

/**
 * The resource tree of a widget as an engine or editor keeps it: one resource per component, by
 * ID, each knowing its parent. The root panel is the root container resource, with ID ""; button
 * groups hang below it.
 */
public class WidgetDataModel
{
  public static final String ROOT_ID = "";
  
  /**
   * Insertion order keeps getChildren and getResources in the order resources were added.
   */
  private final Map<String, TemplateResource> resources = new LinkedHashMap<String, TemplateResource>();
  private TemplateResource root;
  
  public WidgetDataModel()
  {
    empty();
  }
  
  /**
   * Drops every resource but a new root container resource.
   */
  public synchronized void empty()
  {
    resources.clear();
    // The root has no parent, so it never appears in any getChildren result.
    root = new TemplateResource(ROOT_ID, null);
    resources.put(ROOT_ID, root);
  }
  
  /**
   * Makes the resources of the widget's components and button groups.
   */
  public synchronized void rebuildFromWidget(WidgetTemplate widget)
  {
    empty();
    for (WComponent child : widget.getRootPanel().getChildren())
    {
      // The root panel gets no resource of its own. Its children hang directly below the root.
      addComponent(child, root);
    }
    for (WButtonGroup bg : widget.getButtonGroups())
    {
      // Button group names share the ID space with component names, so a clash makes addResource
      // throw.
      addResource(new TemplateResource(bg.getName(), root));
    }
  }
  
  private void addComponent(WComponent component, TemplateResource parent)
  {
    TemplateResource res = new TemplateResource(component.getName(), parent);
    addResource(res);
    if (component instanceof WContainer)
    {
      for (WComponent child : ((WContainer) component).getChildren())
      {
        addComponent(child, res);
      }
    }
  }
  
  public synchronized TemplateResource getRootContainerResource()
  {
    return root;
  }
  
  /**
   * Adds a resource; adding the same resource again does nothing, an ID already used by another
   * resource throws IllegalArgumentException.
   */
  public synchronized void addResource(TemplateResource resource)
  {
    // The check is by identity: the same object is a no-op, while a different object with the same
    // ID is rejected below.
    if (resources.get(resource.getID()) == resource)
    {
      return;
    }
    if (resources.containsKey(resource.getID()))
    {
      throw new IllegalArgumentException(Res.get().getString("wAlreadyAdded") + resource.getID());
    }
    resources.put(resource.getID(), resource);
  }
  
  /**
   * Adds and returns a new resource below the parent.
   */
  public synchronized TemplateResource createNewResource(String id, TemplateResource parent)
  {
    TemplateResource res = new TemplateResource(id, parent);
    addResource(res);
    return res;
  }
  
  /**
   * Removes the resource and those below it.
   */
  public synchronized void removeResource(String id)
  {
    TemplateResource res = resources.get(id);
    // Unknown IDs and the root are ignored, so the root resource always stays.
    if (res == null || res == root)
    {
      return;
    }
    for (TemplateResource child : getChildren(id))
    {
      // getChildren returns a new list, so removals from the map do not disturb this loop.
      removeResource(child.getID());
    }
    // The resource is removed after its children because getChildren looks the parent up by ID.
    // Once the parent is gone, no children would be found.
    resources.remove(id);
  }
  
  public synchronized void changeResourceID(String oldID, String newID)
  {
    TemplateResource res = resources.get(oldID);
    if (res == null)
    {
      return;
    }
    // Renaming to the same ID also throws, since that ID is still in the map.
    if (resources.containsKey(newID))
    {
      throw new IllegalArgumentException(Res.get().getString("wAlreadyAdded") + newID);
    }
    resources.remove(oldID);
    // Children keep a reference to this object, so they follow the rename.
    res.setID(newID);
    resources.put(newID, res);
  }
  
  public synchronized TemplateResource getResourceByID(String id)
  {
    return resources.get(id);
  }
  
  /**
   * Resources by ID (a read-only view).
   */
  public synchronized Map<String, TemplateResource> getResources()
  {
    // This returns a copy, so later changes to the model do not show in the returned map.
    return Collections.unmodifiableMap(new LinkedHashMap<String, TemplateResource>(resources));
  }
  
  /**
   * Resources whose parent is the resource of the ID, in the order they were added.
   */
  public synchronized List<TemplateResource> getChildren(String id)
  {
    List<TemplateResource> res = new ArrayList<TemplateResource>();
    TemplateResource parent = resources.get(id);
    for (TemplateResource r : resources.values())
    {
      // An unknown ID gives a null parent. The null check then yields an empty list rather than
      // the root.
      if (r.getParent() != null && r.getParent() == parent)
      {
        res.add(r);
      }
    }
    return res;
  }
  
  /**
   * Whether the resource of descendantID is below (or is) the one of ancestorID.
   */
  public synchronized boolean isDescendant(String ancestorID, String descendantID)
  {
    TemplateResource ancestor = resources.get(ancestorID);
    TemplateResource res = resources.get(descendantID);
    // Walks up the parent links from the descendant. An unknown ID on either side gives false.
    while (res != null)
    {
      if (res == ancestor)
      {
        return true;
      }
      res = res.getParent();
    }
    return false;
  }
}
