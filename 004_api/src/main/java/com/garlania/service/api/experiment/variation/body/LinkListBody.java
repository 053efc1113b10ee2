package com.garlania.service.api.experiment.variation.body;

/**
 * Settings of a link-list variation. It has none: its values are the selected objects, kept
 * apart from the body.
 */
public class LinkListBody {
}
