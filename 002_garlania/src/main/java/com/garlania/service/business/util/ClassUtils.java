/*
 * Tests whether a class name resolves through Class.forName, which also initializes the class;
 * only ClassNotFoundException maps to false.
 */
package com.garlania.service.business.util;

import org.jetbrains.annotations.NotNull;

public class ClassUtils {

  public static boolean hasClassWithName(@NotNull String className) {
    try {
      Class.forName(className);
      return true;
    } catch (ClassNotFoundException e) {
      return false;
    }
  }
}
