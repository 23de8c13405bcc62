/*
 * Reports that a session can no longer be used, either because its lock file was missing
 * (notFound) or because it passed an idle or invalidation limit. It carries the times that were
 * compared so that a caller such as the expiry sweep can decide what to do.
 */
package zero.core.context.zones;

import java.io.FileNotFoundException;

public class InvalidSessionException extends RuntimeException
{
    private static final long serialVersionUID = -893742442004623089L;

    protected final long now;

    protected final String session;

    protected final long atime;

    protected final boolean idled;

    protected final long ctime;

    protected final boolean timedout;

    protected final boolean notFound;

    public InvalidSessionException(FileNotFoundException cause, String session)
    {
        super(cause);

        this.session = session;
        atime = 0L;
        ctime = 0L;
        notFound = true;
        idled = false;
        timedout = false;
        now = System.currentTimeMillis();
    }

    public InvalidSessionException(String session, long ctime, long atime, boolean idled, boolean timedout)
    {
        this.session = session;
        this.atime = atime;
        this.ctime = ctime;
        // A ctime of 0 is what File.lastModified returns for a missing file, so this constructor
        // also reports such a session as not found.
        this.notFound = ctime == 0L;
        now = System.currentTimeMillis();

        this.idled = idled;
        this.timedout = timedout;
    }

    @Override
    public String toString()
    {
        if (notFound)
            return "Session " + session + " was not found: " + super.toString();
        return "Session " + session + " expired. now=" + now + ", ctime=" + ctime + ", atime=" + atime;
    }
}
