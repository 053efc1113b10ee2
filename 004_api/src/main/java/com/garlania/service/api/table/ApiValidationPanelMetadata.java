/*
 * Describes a panel by id and name, with property descriptors and buttons collected in lists.
 */
package com.garlania.service.api.table;

import java.util.ArrayList;

public class ApiValidationPanelMetadata {
  
  public String id;
  public String name;
  public ArrayList<Property> properties;
  public ArrayList<Object> buttons;
  
  /**
   * Both lists start empty rather than null, so callers can add entries right away.
   */
  public ApiValidationPanelMetadata(String id, String name) {
    this.id = id;
    this.name = name;
    this.properties = new ArrayList<>();
    this.buttons = new ArrayList<>();
  }
  
  /**
   * Describes one property: its id, name, editor kind and whether it can be edited.
   */
  static public class Property {
    public String id;
    public String name;
    public String editor;
    public boolean editable;
    
    public Property(String id, String name, String editor, boolean editable) {
      this.id = id;
      this.name = name;
      this.editor = editor;
      this.editable = editable;
    }
  }
}
