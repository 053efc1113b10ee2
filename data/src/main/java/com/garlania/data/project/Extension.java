/*
 * Plain holder of an extension jar's location, package, times and classes. The classes list starts
 * empty and is mutable, and each ExtensionClass points back to its Extension.
 */
package com.garlania.data.project;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * An extension jar and the custom type classes found in it.
 */
@Getter
@Setter
@NoArgsConstructor
public class Extension {

	private String id;
	private URL jarURL;
	private String alpPath;
	private String packageName;
	/** Milliseconds since the epoch. */
	private long creationTime;
	/** Last modification time of the jar, in milliseconds since the epoch. */
	private long updatedTime;
	private List<ExtensionClass> classes = new ArrayList<>();
}
