package com.garlania.data;

/**
 * Marks what a map or structure view can show: a scenario or an experiment result.
 */
public interface IPresentationDataSource {
}
