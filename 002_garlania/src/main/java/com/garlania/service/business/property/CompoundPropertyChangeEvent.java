/*
 * Groups several PropertyChangeEvent objects into one list so they can be handed over together and
 * searched with a predicate. The list is held by reference, so after the list-taking constructor
 * or setEvents, addEvent and addEvents write into the caller's own list.
 */
package com.garlania.service.business.property;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

public class CompoundPropertyChangeEvent {

	private List<PropertyChangeEvent> events;

	public CompoundPropertyChangeEvent() {
		events = new ArrayList<>();
	}

	public CompoundPropertyChangeEvent(List<PropertyChangeEvent> events) {
		this.events = events;
	}

	public List<PropertyChangeEvent> getEvents() {
		return events;
	}

	public void setEvents(List<PropertyChangeEvent> events) {
		this.events = events;
	}
	
	public void addEvent(PropertyChangeEvent event) {
		events.add(event);
	}

	public void addEvents(List<PropertyChangeEvent> events) {
		this.events.addAll(events);
	}
	
	/**
	 * Returns a new list of the matching events in their stored order. The filter's Boolean is
	 * unboxed, so it must not return null. hasFilteredEvents stops at the first match and is false
	 * for an empty list.
	 */
	public List<PropertyChangeEvent> getFilteredEvents(Function<PropertyChangeEvent, Boolean> filter){
		return getEvents().stream().filter(e -> filter.apply(e)).collect(Collectors.toList());
	}
	
	public boolean hasFilteredEvents(Function<PropertyChangeEvent, Boolean> filter){
		return getEvents().stream().anyMatch(e -> filter.apply(e));
	}
}
