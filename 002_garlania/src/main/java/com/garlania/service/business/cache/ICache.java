/*
 * Key-value cache contract: presence check, lookup, write, delete, clear and entry count.
 */
package com.garlania.service.business.cache;

public interface ICache<Key,Value> {

  boolean hasKey(Key key);
  Value get(Key key);
  void put(Key key, Value value);
  void remove(Key key);
  void clear();
  long size();

}
