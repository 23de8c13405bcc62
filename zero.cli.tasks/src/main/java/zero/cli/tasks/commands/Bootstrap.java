package zero.cli.tasks.commands;

import zero.core.context.GlobalContext;

public class Bootstrap {

    /**
     * Called when a cli task is being executed; resets the exit code to 0.
     */
    public void onCliTask() {
        // Clears any exit code left by an earlier task.
        GlobalContext.zput("/config/exitCode", 0);
    }
}
