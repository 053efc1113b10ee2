/*
 * Static helpers that send AnyLogic commands to an experiment host by their text code; the private
 * constructor prevents instances.
 */
package com.garlania.service.execution.executors;

import com.anylogic.engine.gui.IExperimentHost;

public final class AlCommandExecutor {

    private AlCommandExecutor() {
    }

    public static void pause(IExperimentHost experimentHost) {
        experimentHost.executeCommand(AlCommand.PAUSE.getAlCode(), null);
    }

    public static void run(IExperimentHost experimentHost) {
        experimentHost.executeCommand(AlCommand.RUN.getAlCode(), null);
    }

    /**
     * The speed is sent as its decimal string, so 2.0 becomes "2.0" and a null speed becomes
     * "null".
     */
    public static void setSpeed(IExperimentHost experimentHost, Double speed) {
        experimentHost.executeCommand(AlCommand.SET_SPEED.getAlCode(), String.valueOf(speed));
    }
}
