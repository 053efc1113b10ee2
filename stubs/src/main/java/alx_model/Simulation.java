// Stand-in for the outside compiled simulation model: the simulation experiment of the model.
package alx_model;

import com.anylogic.engine.Engine;
import com.anylogic.engine.Experiment;
import com.garlania.data.experiment.simulation.IALXManager;
import com.garlania.data.experiment.simulation.ModelRun;

/**
 * The experiment running the model: its root is a Main bound to the experiment's manager and run.
 */
public class Simulation extends Experiment<Main> {

	/** Manager of the run; set before the run starts. */
	public IALXManager manager;
	/** The run whose statistics the model collects; set before the run starts. */
	public ModelRun modelRun;

	public void setModelRun(ModelRun modelRun) {
		this.modelRun = modelRun;
	}

	@Override
	public Main createRoot(Engine engine) {
		Main root = new Main(engine, null, null);
		root.manager = manager;
		root.runData = modelRun;
		return root;
	}
}
