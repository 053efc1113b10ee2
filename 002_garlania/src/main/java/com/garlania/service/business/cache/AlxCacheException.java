/*
 * Unchecked exception for cache errors that carries only a message.
 */
package com.garlania.service.business.cache;

public class AlxCacheException extends RuntimeException {
  public AlxCacheException(String message) {
    super(message);
  }
}
