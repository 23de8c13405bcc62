/*
 * Maps each HTTP verb method to a resource event, choosing between a collection event and a member
 * event from the shape of the request path in GlobalContext. onGET, onPOST, onPUT and onDELETE
 * each pass their collection event name to isCollectionResource and then fire one of two events
 * through OneDispatcher. For paths whose shape is ambiguous, isCollectionResource fires that
 * collection event with a probing dispatcher. The probe reads the first handler's instance data,
 * of the kind ResourceResolver builds, where a pathInfo entry appears only when segments follow a
 * member id.
 */
package zero.core.resource;

import java.io.FileNotFoundException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.events.EventEngine;
import zero.core.events.HandlerData;
import zero.core.events.dispatcher.EventDispatcher;
import zero.core.events.dispatcher.OneDispatcher;
import zero.core.logging.LogHelper;

@SuppressWarnings("UnusedDeclaration")
public class ResourceHandler {

    private static final String CLASS_NAME = ResourceHandler.class.getName();
    private static final Logger _logger = Logger.getLogger(CLASS_NAME, "zero.core.resource.messages");

    /**
     * GET lists a collection or retrieves a member; POST, PUT and DELETE follow the same pattern,
     * each probing with the name of its own collection event.
     */
    public void onGET() throws FileNotFoundException, NoSuchMethodException {
        if (isCollectionResource("list")) {
            EventEngine.fire("list", null, OneDispatcher.INSTANCE, false);
        } else {
            EventEngine.fire("retrieve", null, OneDispatcher.INSTANCE, false);
        }
    }
    public void onPOST() throws FileNotFoundException, NoSuchMethodException {
        if (isCollectionResource("create")) {
            EventEngine.fire("create", null, OneDispatcher.INSTANCE, false);
        } else {
            EventEngine.fire("postMember", null, OneDispatcher.INSTANCE, false);
        }
    }
    public void onPUT() throws FileNotFoundException, NoSuchMethodException {
        if (isCollectionResource("putCollection")) {
            EventEngine.fire("putCollection", null, OneDispatcher.INSTANCE, false);
        } else {
            EventEngine.fire("update", null, OneDispatcher.INSTANCE, false);
        }
    }
    public void onDELETE() throws FileNotFoundException, NoSuchMethodException {
        if (isCollectionResource("deleteCollection")) {
            EventEngine.fire("deleteCollection", null, OneDispatcher.INSTANCE, false);
        } else {
            EventEngine.fire("delete", null, OneDispatcher.INSTANCE, false);
        }
    }

    @SuppressWarnings("unchecked")
    boolean isCollectionResource(String collectionEvent) throws FileNotFoundException, NoSuchMethodException {
        final String path = (String) GlobalContext.zget("/request/path");
        // Only the first ten characters are dropped, so "/resources/people/1" becomes "/people/1"
        // and keeps the leading slash that the segment count relies on.
        String resourcePath = path.substring(10);  // starts from resource name

        boolean hasEndingSlash = false;
        if (resourcePath.endsWith("/")) {
            hasEndingSlash = true;
            // The slash is stripped before counting so "/people/" counts as one segment;
            // hasEndingSlash is kept for the check at the end.
            resourcePath = resourcePath.substring(0, resourcePath.length() - 1);
        }

        int segmentCount = 0;
        int index = -1;
        // Counting slashes gives the segment count because resourcePath begins with one:
        // "/people/1/cars" gives 3.
        while ((index = resourcePath.indexOf('/', index + 1)) != -1) {
            segmentCount++;
        }

        boolean isCollection;
        // One segment is a bare collection, and an even count ends on a member id, as in
        // "/people/1". An empty remainder gives zero and is treated as a member.
        if (segmentCount == 1) {
            isCollection = true;
        } else if (segmentCount % 2 == 0) {
            isCollection = false;
        } else {
            // An odd count above one, such as "/people/1/cars", can be a nested collection or a
            // member of "people" with extra path. The handler decides, and result carries its
            // answer out of the anonymous dispatcher.
            final Map<String, Object> result = new HashMap<String, Object>();
            EventEngine.fire(collectionEvent, null, new EventDispatcher() {
                @SuppressWarnings("unchecked")
                @Override
                public List<HandlerData> resolveHandlers(
                        List<HandlerData> configuredHandlers,
                        Map<String, ? extends Object> eventData) throws FileNotFoundException, NoSuchMethodException {

                    HandlerData firstHandler;

                    // configured handlers
                    if (!configuredHandlers.isEmpty()) {
                        firstHandler = configuredHandlers.get(0);
                    } else {
                        final List<HandlerData> handlerData =
                            getResolvedHandlers(eventData);
                        // With no configured or resolved handler, the request fails as not found
                        // before isCollection is read.
                        if (handlerData.isEmpty()) throw new FileNotFoundException("No resource handler found.");
                        else firstHandler = handlerData.get(0);
                    }

                    // Missing instance data counts as a collection. Otherwise, a pathInfo entry
                    // means segments followed a member id, so the path names a member.
                    if (firstHandler.handlerInfo.instanceData == null) {
                        result.put("isCollection", true);
                    } else {
                        result.put("isCollection", !firstHandler.handlerInfo.instanceData.containsKey("pathInfo"));
                    }

                    // The empty list selects no handlers, so this firing only probes.
                    return Collections.emptyList();
                }
            }, false);

            isCollection = (Boolean) result.get("isCollection");
        }  // determine if collection or simple member

        // A trailing slash is accepted only on collections: "/resources/people/" passes, while
        // "/resources/people/1/" raises FileNotFoundException.
        if (hasEndingSlash && !isCollection) {
            if (_logger.isLoggable(Level.FINE)) {
                LogHelper.log(_logger, Level.FINE, CLASS_NAME, "isCollectionResource",
                    "Invalid request; resource request cannot end with a slash.");
            }
            throw new FileNotFoundException("Invalid request:  cannot end with a slash [" + path + "]");
        }
        return isCollection;
    }
}
