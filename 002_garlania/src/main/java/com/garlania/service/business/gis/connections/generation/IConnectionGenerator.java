package com.garlania.service.business.gis.connections.generation;

import com.garlania.service.business.gis.connections.Connection;

import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Interface for generator the connections from diverse of sources.
 */
public interface IConnectionGenerator {

	@FunctionalInterface
	public interface GenerationCallBack {

		/**
		 * Minimum gap in milliseconds between two callback runs in a generation loop. With 2000,
		 * the callback fires at most once every two seconds, and never before two seconds have
		 * passed.
		 */
		public final static int DELTA_TIME = 2000;

		/**
		 * A custom action to be invoked in the generation loop according to the method
		 * documentation for the amount of time.
		 */
		public void execute();

	}

	/**
	 * Get the connections from the generator.
	 * 
	 * @param terminateCondition the termination condition when the generator should
	 *                           interrupt the generation and return empty list
	 * @param callBack           the callback whenever required for logging purpose
	 * 
	 * @return the generate connections
	 */
	public List<Connection> getConnections(BooleanSupplier terminateCondition, GenerationCallBack callBack);

}
