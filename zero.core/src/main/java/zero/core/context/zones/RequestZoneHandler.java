/*
 * Wraps every value written under the outbound request headers path in a fresh list before passing
 * it to the thread-local zone handler, so such a header always holds a list.
 */
package zero.core.context.zones;

import java.util.ArrayList;
import java.util.List;

import zero.kernel.context.GlobalContextURIs;
import zero.core.context.zones.support.ThreadLocalZoneHandlerImpl;

public class RequestZoneHandler extends ThreadLocalZoneHandlerImpl
{
    private final static String HEADERS_OUT = GlobalContextURIs.getRelativeUri("/request", "/request/headers/out");

    public RequestZoneHandler(String zoneName)
    {
        super(zoneName);
    }

    @Override
    public boolean put(String path, Object value, Object oldValue)
    {
        if ((path != null) && (path.startsWith(HEADERS_OUT)))
        {
            List<Object> valueList = new ArrayList<Object>(10);

            // A list value is copied element by element rather than nested, so putting [a, b]
            // stores [a, b], not [[a, b]]; other paths pass through unchanged.
            if (value instanceof List)
                valueList.addAll((List<?>) value);
            else
                valueList.add(value);

            return super.put(path, valueList, oldValue);
        }

        return super.put(path, value, oldValue);
    }
}
