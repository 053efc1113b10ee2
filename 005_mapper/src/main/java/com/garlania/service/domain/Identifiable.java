/*
 * Requires one accessor returning the object's UUID.
 */
package com.garlania.service.domain;

import java.util.UUID;

/**
 * An object known to the API by a UUID (mapped to its string form by ApiModelMapper).
 */
public interface Identifiable {

	UUID getUuid();
}
