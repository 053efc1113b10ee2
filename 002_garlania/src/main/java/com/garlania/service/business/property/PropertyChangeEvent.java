package com.garlania.service.business.property;

public class PropertyChangeEvent {
}
