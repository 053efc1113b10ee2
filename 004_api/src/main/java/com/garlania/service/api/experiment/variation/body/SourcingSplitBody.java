package com.garlania.service.api.experiment.variation.body;

/**
 * Settings of a sourcing-split variation. It has none: its entries are kept apart from the body.
 */
public class SourcingSplitBody {
}
