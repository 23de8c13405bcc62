package zero.cli.tasks.repo.management;

import org.apache.ivy.Ivy;
import org.apache.ivy.util.Message;

/**
 * Ivy with an interruption that never stops the operating thread: Ivy's own interrupt(Thread)
 * ends with Thread.stop(), which this JDK no longer allows. The thread is asked to stop through
 * its interrupt flag and through isInterrupted(), which Ivy checks between its steps.
 */
public class ZeroIvy extends Ivy {

    private boolean interruptRequested;

    public ZeroIvy() {
        super();
    }

    /**
     * Interrupts the thread running an Ivy operation and waits, up to the interrupt timeout of the
     * settings, for the operation to end.
     *
     * @param operatingThread the thread running the operation
     */
    public void interruptSafely(Thread operatingThread) {
        // Calling this from the operating thread would interrupt itself and then wait on its own
        // end, so that call is refused.
        if (operatingThread != null && operatingThread.isAlive()) {
            if (operatingThread == Thread.currentThread()) {
                throw new IllegalStateException("cannot call interrupt from ivy operating thread");
            }
            Message.verbose("interrupting operating thread...");
            // The thread's interrupt flag is set before the instance flag, so a blocking call in
            // Ivy can wake even before isInterrupted() reports the request.
            operatingThread.interrupt();
            // The flag is written under the instance lock that isInterrupted() also holds, so the
            // operating thread sees the change.
            synchronized (this) {
                interruptRequested = true;
            }
            try {
                // An interrupt timeout of 0 makes join wait with no limit.
                operatingThread.join(getSettings().getInterruptTimeout());
            } catch (InterruptedException ex) {
                // The waiting thread's own interrupt status is restored so its caller can still
                // see it.
                Thread.currentThread().interrupt();
            }
            if (operatingThread.isAlive()) {
                Message.warn("waited clean interruption for too long: operating thread still running");
            }
            // The flag is cleared whether or not the thread ended, so later operations on this
            // instance are not seen as interrupted.
            synchronized (this) {
                interruptRequested = false;
            }
        }
    }

    @Override
    public synchronized boolean isInterrupted() {
        return interruptRequested || super.isInterrupted();
    }
}
