/*
 * Carries a count and a list of entities, each holding key, value and editor triples.
 */
package com.garlania.service.api.table;

import java.util.ArrayList;
import java.util.List;

public class ApiValidationTableData {

  /**
   * Nothing here keeps this equal to the entity list's size, and both lists stay null until
   * assigned.
   */
  public int totalEntityCount;
  public List<EntityList> entityList;

  static public class EntityList {
    public String id;
    public String name;

    public ArrayList<PropertiesList> propertiesList;

    static public class PropertiesList {
      public String key;
      public Object value;
      public String editor;
    }
  }
}
