// Stand-in for the outside compiled simulation model: a restartable event carrying a parameter.
package alx_lib_new;

import com.anylogic.engine.Agent;
import com.anylogic.engine.EventTimeout;

import java.util.function.Consumer;

import lombok.Getter;

/**
 * An event of an agent bound to a parameter: when it fires, the action runs with the parameter.
 *
 * @param <T> type of the parameter
 */
public class ParametrizedEvent<T> {

	@Getter
	private final T parameter;
	/** The event; restart it to (re)schedule the action. */
	public final EventTimeout event;

	public ParametrizedEvent(Agent owner, T parameter, Consumer<T> action) {
		this.parameter = parameter;
		this.event = new EventTimeout(owner, () -> action.accept(parameter));
	}
}
