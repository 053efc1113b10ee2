package com.garlania.service.api;

import com.garlania.data.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * Expandable fields and objects found by index.
 *
 */

public class ApiExpandableFieldsByIndexResponse {
  /**
   * set to true if expandable
   */
  public Boolean isExpandable = true;
  /**
   * names of the fields that will be expanded
   */
  public List<Pair<String, Integer>> expandableFields;
  /**
   * ids of the objects that will be expanded
   */
  public List<String> expandableObjects;
  /**
   * amount of new rows to be generated.
   */
  public Integer newRowsWarningAmount;

  /**
   * warning message to be displayed.
   */
  public String warningMessage;

  /**
   * is there more expandable fields then we can return
   */
  public Boolean andMore = false;

  /**
   * Both lists start empty rather than null, so callers can add to them directly.
   */
  public ApiExpandableFieldsByIndexResponse() {
    expandableFields = new ArrayList<>();
    expandableObjects = new ArrayList<>();
  }

}
