/*
 * Holds fixed descriptive metadata for one resource and turns its container pattern into concrete
 * paths by replacing every "%" with a username. getPath resolves the container through
 * getContainerPath and then joins it with the name using ContextUtils.createName, while
 * getPathPattern joins the unresolved pattern the same way. Equality and hashing look only at the
 * container pattern and the name, so two builders of the same class that differ in category,
 * description or other fields compare equal.
 */
package com.renretec.linkserver.context;

import com.renretec.aggregate.common.context.ContextUtils;

public abstract class DefaultResourceBuilder implements ResourceBuilder {
  private final String containerPattern;
  private final String name;
  private final String typeDescription;
  private final String category;
  /**
   * Not final: it is set only by the seven-argument constructor and stays null when the
   * six-argument one is used.
   */
  private String subcategory;
  private final String description;
  private final boolean autoCreate;

  public DefaultResourceBuilder(String contextPattern, String name, String typeDescription, String category, String description,
      boolean autoCreate) {
    this.containerPattern = contextPattern;
    this.name = name;
    this.typeDescription = typeDescription;
    this.category = category;
    this.description = description;
    this.autoCreate = autoCreate;
  }

  public DefaultResourceBuilder(String contextPattern, String name, String typeDescription, String category, String subcategory,
      String description, boolean autoCreate) {
    this(contextPattern, name, typeDescription, category, description, autoCreate);
    this.subcategory = subcategory;
  }

  @Override
  public String getContainerPath(String username) {
    // A pattern containing "%" belongs to a user, so it cannot be resolved without a username. For
    // example, "users.%.devices" with username "admin" gives "users.admin.devices", and with null
    // it throws.
    if (username == null && containerPattern.contains("%")) {
      throw new IllegalStateException("Resource is not global, need username to get its path: " + containerPattern + ":" + name);
    }
    // Global resources have no placeholder and need no username
    return username != null ? containerPattern.replace("%", username) : containerPattern;
  }

  @Override
  public String getPath(String username) {
    String container = getContainerPath(username);
    return ContextUtils.createName(new String[] {container, name});
  }

  @Override
  public String getPathPattern() {
    return ContextUtils.createName(new String[] {containerPattern, name});
  }

  @Override
  public String getContainerPattern() {
    return containerPattern;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String getTypeDescription() {
    return typeDescription;
  }

  @Override
  public String getCategory() {
    return category;
  }

  @Override
  public String getSubcategory() {
    return subcategory;
  }

  @Override
  public String getDescription() {
    return description;
  }

  @Override
  public boolean isAutoCreate() {
    return autoCreate;
  }

  @Override
  public int hashCode() {
    // Uses the same two fields as equals, which keeps equal builders in the same hash bucket.
    final int prime = 31;
    int result = 1;
    result = prime * result + (containerPattern == null ? 0 : containerPattern.hashCode());
    result = prime * result + (name == null ? 0 : name.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // Compares exact runtime classes, so instances of two different subclasses are never equal
    // even with matching pattern and name.
    if (getClass() != obj.getClass()) {
      return false;
    }
    DefaultResourceBuilder other = (DefaultResourceBuilder) obj;
    if (containerPattern == null) {
      if (other.containerPattern != null) {
        return false;
      }
    } else if (!containerPattern.equals(other.containerPattern)) {
      return false;
    }
    if (name == null) {
      if (other.name != null) {
        return false;
      }
    } else if (!name.equals(other.name)) {
      return false;
    }
    return true;
  }
}
