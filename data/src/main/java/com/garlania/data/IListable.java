/*
 * Lets a value expose the objects it stands for as a plain list.
 */
package com.garlania.data;

import java.util.List;

/**
 * A value that stands for a list of objects (e.g. a group of facilities).
 */
public interface IListable<T> {

	List<T> list();
}
