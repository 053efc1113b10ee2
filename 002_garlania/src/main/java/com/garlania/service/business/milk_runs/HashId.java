package com.garlania.service.business.milk_runs;

/**
 * Provides a hash identification of the object.
 */
public interface HashId {
    /**
     * Returns the hash string that identifies this object.
     */
    String getHash();
}
