package com.garlania.service.business;

import com.garlania.service.business.milk_runs.Node;

/**
 * Pairs a Node with its index
 */
record NodeAndIndex(Node node, Long index) { }
