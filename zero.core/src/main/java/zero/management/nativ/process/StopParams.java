package zero.management.nativ.process;

/**
 * Names the process to stop and how: mode 0 asks it to end (SIGTERM), mode 1 ends it at once
 * (SIGKILL).
 */
public class StopParams {

    public static final int STOP_MODE_GENTLE = 0;
    public static final int STOP_MODE_FORCED = 1;

    /**
     * Decimal pid text, as parsed by ProcessFactory.bindTo.
     */
    private String processID;
    /**
     * Defaults to a gentle stop, and terminate treats every value other than 1 as gentle.
     */
    private int stopMode = STOP_MODE_GENTLE;

    public void setProcessID(String processID) {
        this.processID = processID;
    }

    public String getProcessID() {
        return processID;
    }

    public void setStopMode(int stopMode) {
        this.stopMode = stopMode;
    }

    public int getStopMode() {
        return stopMode;
    }

    @Override
    public String toString() {
        return "StopParams[processID=" + processID + ", stopMode=" + stopMode + "]";
    }
}
