/*
 * Declares an empty business-layer class with no fields or methods.
 */
package com.garlania.service.business;

public class DialogManager {

}
