package zero.core.context.zones;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import zero.core.context.GlobalContext;
import zero.core.context.types.commands.Command;
import zero.core.cookie.Cookie;
import zero.core.events.EventEngine;
import zero.core.events.TrueCondition;
import zero.core.handlers.RequestEndHandler;

/**
 * The user zone: one store per session, kept by a SessionGCpersistence (UserZoneFileStore). Each
 * request selects its session by posting its id to /user#setsession. Values are read and written in
 * the session of the current thread; commands stay in memory as in PersistentZoneHandler.
 */
public class UserZoneHandler extends PersistentZoneHandler
{
    /**
     * The cookie that carries the session id; mod_proxy uses the same name for sticky sessions.
     */
    public static final String SESSION_COOKIE = "zsessionid";

    /**
     * Configured in seconds. init multiplies by 1000. A missing or non-Long value fails the cast
     * or the unboxing.
     */
    private static final String IDLE_TIMEOUT = "/config/userzone/idleTimeout";

    private static final String INVALIDATION_TIMEOUT = "/config/userzone/invalidationTimeout";

    /**
     * The key of the current session id in session. isValid also uses it as the lock key.
     */
    private static final String KEY_SESSION = "session";

    /**
     * Set by init, which runs inside the PersistentZoneHandler constructor.
     */
    protected SessionGCpersistence sessionStore;

    protected ThreadData<String> session;

    public UserZoneHandler(String zone)
    {
        super(zone);

        // The name includes the zone name, so each user zone keeps its own current session.
        session = new ThreadData<String>("session" + name);

        setCommand(new UserZoneCommand(this));

        Map<String, Object> data = new HashMap<String, Object>(1);
        // Clears this handler's session at the end of every request, so no session id carries over
        // to the next request.
        data.put("runnable", new Runnable()
        {
            public void run()
            {
                requestEnd();
            }
        });
        EventEngine.register("requestEnd", TrueCondition.INSTANCE, RequestEndHandler.HANDLER, data);
    }

    @Override
    protected void init()
    {
        sessionStore = SessionGCPersistenceFactory.getSessionStore(this, GCPersistenceFactory.getSerializer(name));

        store = (GCPersistence) sessionStore;

        // Both timeouts are configured in seconds.
        sessionStore.setTimeOuts(((Long) GlobalContext.zget(IDLE_TIMEOUT)) * 1000,
                ((Long) GlobalContext.zget(INVALIDATION_TIMEOUT)) * 1000);
    }

    /**
     * Selects the session of this thread. A missing, unknown, invalidated or expired id is replaced
     * by a new session, whose id is sent back in the zsessionid cookie.
     */
    @SuppressWarnings("unchecked")
    public void setSession(String sessionId)
    {
        if ((sessionId == null) || sessionId.equals("") || !isValid(sessionId))
        {
            // A random UUID, so the new id does not depend on the rejected one.
            sessionId = UUID.randomUUID().toString();

            sessionStore.newSession(sessionId);

            Cookie cookie = new Cookie(SESSION_COOKIE, sessionId);
            // Path "/" makes the browser send the cookie with every request to the application.
            cookie.setPath("/");
            ((List<Cookie>) GlobalContext.zget("/request/cookies/out")).add(cookie);
        }

        session.put(KEY_SESSION, sessionId);
    }

    private boolean isValid(String sessionId)
    {
        try
        {
            // lock validates the session and fails for one that is missing or expired.
            sessionStore.lock(sessionId, KEY_SESSION);

            // Releases the lock taken by the check above. Only the validation result is kept.
            sessionStore.unlock(sessionId, KEY_SESSION);

            return true;
        }
        catch (InvalidSessionException e)
        {
            return false;
        }
    }

    /**
     * Removes the invalidated and expired sessions of the store.
     */
    public void removeExpired()
    {
        // -1 never equals the count of removed sessions, so every expired session is swept.
        sessionStore.removeExpiredSessions(-1);
    }

    /**
     * Invalidates the session of this thread.
     */
    @Override
    public void invalidate()
    {
        sessionStore.invalidateSession(session.get(KEY_SESSION));
    }

    @Override
    public <T> T get(String path)
    {
        // Commands held in memory take precedence over stored values with the same path.
        Object ret = _map.get(path);

        if (ret == null)
            ret = sessionStore.load(session.get(KEY_SESSION), path);

        return (T) ret;
    }

    @Override
    public boolean put(String path, Object newValue, Object oldValue)
    {
        // Commands are kept in memory and never written to the session store.
        if (newValue instanceof Command)
            return super.put(path, newValue, oldValue);

        return sessionStore.store(session.get(KEY_SESSION), path, newValue, oldValue);
    }

    @Override
    public List<String> list(String path)
    {
        return sessionStore.list(session.get(KEY_SESSION), path);
    }

    @Override
    public boolean delete(String path)
    {
        // A path held in memory is deleted there, and the session store is not touched.
        if (_map.containsKey(path))
            return super.delete(path);

        return sessionStore.delete(session.get(KEY_SESSION), path);
    }

    @Override
    public boolean lock(String key)
    {
        return sessionStore.lock(session.get(KEY_SESSION), key);
    }

    @Override
    public boolean unlock(String key)
    {
        return sessionStore.unlock(session.get(KEY_SESSION), key);
    }

    /**
     * Releases the store's data of this thread and forgets its session.
     */
    @Override
    public void requestEnd()
    {
        super.requestEnd();

        // Runs after super.requestEnd, so the store's thread data is released while the session id
        // is still set.
        session.clear();
    }
}
