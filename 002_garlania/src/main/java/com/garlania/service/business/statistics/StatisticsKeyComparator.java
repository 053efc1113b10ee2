/*
 * Orders statistics keys so that every StatisticsKeys constant comes before any other key.
 * Constants keep their declaration order, and all other keys sort by name.
 */
package com.garlania.service.business.statistics;

import com.garlania.data.statistics.StatisticsKey;
import com.garlania.data.statistics.StatisticsKeys;

import java.util.Comparator;

public enum StatisticsKeyComparator implements Comparator<StatisticsKey> {
  INSTANCE;

  @Override
  public int compare(StatisticsKey o1, StatisticsKey o2) {
    if (o1 instanceof StatisticsKeys) {
      if (o2 instanceof StatisticsKeys) {
        return Integer.compare(((StatisticsKeys)o1).ordinal(),
            ((StatisticsKeys)o2).ordinal());
      }
      return (-1);
    }
    if (o2 instanceof StatisticsKeys) {
      return (1);
    }
    // Neither key is a StatisticsKeys constant here, so the names decide, compared character by
    // character and case-sensitively.
    return (o1.getName().compareTo(o2.getName()));
  }
}
