/*
 * Defines what a session-scoped persistent store offers: keyed reads, writes, listing and deletion
 * within one session id, locking a session across a series of keys, creating and invalidating
 * sessions, and sweeping expired ones. Operations on a missing or expired session throw
 * InvalidSessionException, which is unchecked.
 */
package zero.core.context.zones;

import java.util.List;

public interface SessionGCpersistence
{
    /**
     * Sets the idle and invalidation timeouts
     */
    void setTimeOuts(long idleTimeout, long invalidationTimeout);

    boolean lock(String sessionId, final String key) throws InvalidSessionException;

    boolean unlock(String sessionId, String key) throws IllegalStateException;

    Object load(String sessionId, String key) throws InvalidSessionException;

    boolean store(String sessionId, String key, Object value, Object oldValue) throws InvalidSessionException;

    /**
     * @param path      Can be null - returns top level names
     */
    List<String> list(String sessionId, String path);

    void clear(String sessionId, String partial);

    boolean delete(String sessionId, String key);

    void newSession(String sessionId);

    void invalidateSession(String sessionId);

    void clearThreadData();

    int removeExpiredSessions(int howmuch);
}
