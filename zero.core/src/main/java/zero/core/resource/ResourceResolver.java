/*
 * Resolves the script that handles a resource request by matching collection names from
 * "/request/path" against scripts under app/resources, then appends it to the context's
 * resolved-handler list. onResolveHandlers walks the path from its innermost collection outward.
 * It accepts the first script whose nesting isValidResourceNesting approves, either through a .bnd
 * bonding file or, without one, by bare name. Member ids along the way become "<collection>Id"
 * request parameters through addRequestParam. The chosen handler carries collectionInfo and any
 * trailing pathInfo as instance data.
 */
package zero.core.resource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.kernel.context.GlobalContextURIs;
import zero.core.events.HandlerData;
import zero.core.events.HandlerInfo;
import zero.core.logging.LogHelper;
import zero.core.utils.VDirectory;
import zero.util.FirstElementArrayList;
import zero.util.UTF8FileReader;

@SuppressWarnings("UnusedDeclaration")
public class ResourceResolver {
    private static final String CLASS_NAME = ResourceResolver.class.getName();
    private static final Logger _logger = Logger.getLogger(CLASS_NAME, "zero.core.resource.messages");

    public void onResolveHandlers() throws FileNotFoundException {
        final String path = (String) GlobalContext.zget("/request/path");
        String resourcePath =  path.substring(10);  // strips "/resources"

        boolean hasEndingSlash = false;
        if (resourcePath.endsWith("/")) {
            hasEndingSlash = true;
            resourcePath = resourcePath.substring(0, resourcePath.length() - 1);
        }

        StringBuilder resourceNesting = new StringBuilder("");
        File resourceScript = null;

        String collectionName = null;
        List<String> extensions = (List<String>) GlobalContext.zget("/config/resources/defaultExtensions");
        // The leading slash leaves pathSegments[0] empty, so collection names sit at odd indices
        // and member ids at even ones: "/people/1/cars/2" gives ["", "people", "1", "cars", "2"].
        final String[] pathSegments = resourcePath.split("/");  // will not be empty
        int pathSegmentsLength = pathSegments.length;
        // startIdx is the last odd index: length 5 gives 3 ("cars"), and "/people/1/cars" with
        // length 4 also gives 3.
        int startIdx = (pathSegmentsLength & 1) == 0 ? pathSegmentsLength - 1 : pathSegmentsLength - 2;
        int resourceIdx = 0;
        String targetResource = null;
        String targetMemberId = null;
        String targetPath = resourcePath;
        StringBuilder pathInfo = new StringBuilder(10);
        String memberId = null;
        List<Map<String, String>> collectionInfo = new ArrayList<Map<String, String>>();
        // Collections are tried innermost first, and the loop stops at the first with both a
        // script and a valid nesting, so an outer collection wins only when no inner one
        // qualifies.
        for (int i = startIdx; i > 0; i -= 2) {   // stop at index = 1
            targetResource = pathSegments[i];
            targetPath = targetPath.substring(0, targetPath.lastIndexOf(targetResource));
            final File trialResourceScript = VDirectory.getVFile("app/resources/" + targetResource, extensions);
            if (trialResourceScript != null) {
                StringBuilder nestingPath = new StringBuilder("");
                // Joins the collection names up to index i, such as "people/cars", which is the
                // form bonding-file lines are compared against.
                for (int j = 1; j <= i; j += 2) {
                    if (j > 1) nestingPath.append("/");  // "lvl1/lvl2/..."
                    nestingPath.append(pathSegments[j]);
                }
                if (isValidResourceNesting(trialResourceScript, targetResource, nestingPath.toString())) {
                    resourceIdx = i;
                    resourceNesting.append(targetResource);
                    resourceScript = trialResourceScript;

                    if (_logger.isLoggable(Level.FINE)) {
                        LogHelper.log(_logger, Level.FINE, CLASS_NAME, "onResolveHandlers",
                            "Found resource script {0}", new Object[]{resourceScript});
                    }
                    // add trailing params if any
                    if (i + 1 <= pathSegmentsLength - 1) {
                        targetMemberId = pathSegments[i + 1];
                        addRequestParam(targetResource + "Id", targetMemberId);
                    }
                    for (int j = i + 2; j < pathSegmentsLength; j++) {
                        pathInfo.append("/").append(pathSegments[j]);
                    }
                    break;
                }
            }
        }  // ...for

        // A trailing slash after a member id ends resolution without adding a handler.
        if (hasEndingSlash && targetMemberId != null) {
            if (_logger.isLoggable(Level.FINE)) {
                LogHelper.log(_logger, Level.FINE, CLASS_NAME, "onResolveHandlers",
                        "Invalid request; resource request cannot end with a slash.");
            }
            return;
        }

        // collectionInfo starts with the target collection and its member id, which is null for a
        // collection request.
        final Map<String, String> collection = new HashMap<String, String>();
        collection.put("collection", targetResource);
        collection.put("memberId", targetMemberId);
        collectionInfo.add(collection);

        int nestingIdx = 0;
        // Runs only when the chosen collection is nested, rebuilding its ancestors from the
        // segments before resourceIdx.
        for (int i = 1; i < resourceIdx; i++) {
            if ((i & 1) != 0) {  // odd
                collectionName = pathSegments[i];
                StringBuilder nestedCollection = new StringBuilder(25);
                nestedCollection.append(collectionName).append("/");  // trailing slash
                // Inserting at the running nestingIdx keeps outer names first ahead of the target
                // name appended earlier, so resourceNesting becomes "people/cars".
                resourceNesting.insert(nestingIdx, nestedCollection);
                nestingIdx += nestedCollection.length();
            }
            if ((i & 1) == 0) {  // even
                memberId = pathSegments[i];
                final Map<String, String> memberInfo = new HashMap<String, String>();
                memberInfo.put("collection", collectionName);
                memberInfo.put("memberId", memberId);
                // Index 1 keeps the target entry first while each later ancestor goes ahead of
                // earlier ones, so "/a/1/b/2/c/3" gives [c/3, b/2, a/1], innermost first.
                collectionInfo.add(1, memberInfo);
                addRequestParam(collectionName + "Id", memberId);
            }
        } // ...for

        // resourceScript stays null when no collection qualified, which leads to the no-handler
        // branch.
        if (resourceScript != null && isValidResourceNesting(resourceScript, targetResource, resourceNesting.toString())) {
            HandlerInfo handlerInfo = new HandlerInfo();
            handlerInfo.instanceData = new HashMap<String, Object>(1);
            handlerInfo.instanceData.put("collectionInfo", collectionInfo);
            handlerInfo.handler = resourceScript.getPath();
            if (pathInfo.length() != 0) {
                if (handlerInfo.instanceData == null) {
                    handlerInfo.instanceData = new HashMap<String, Object>(1);
                }
                // pathInfo is stored only when segments followed the member id; ResourceHandler
                // reads its presence to tell a member from a nested collection.
                handlerInfo.instanceData.put("pathInfo", pathInfo.toString());
            }
            HandlerData handlerData = new HandlerData(handlerInfo);

            // The handler is appended to the list already held at RESOLVED_HANDLERS rather than
            // returned.
            final List<HandlerData> handlerDatas = (List<HandlerData>) GlobalContext.zget(GlobalContextURIs.Event.RESOLVED_HANDLERS, null);
            handlerDatas.add(handlerData);

            if (_logger.isLoggable(Level.FINE)) {
                LogHelper.log(_logger, Level.FINE, CLASS_NAME, "onResolveHandlers",
                        "Handler found:  {0}", new Object[] {handlerData});
            }
        } else {
            if (_logger.isLoggable(Level.FINE)) {
                LogHelper.log(_logger, Level.FINE, CLASS_NAME, "onResolveHandlers",
                        "No resource handler found for {0}", new Object[]{path});
            }
        }
    }

    // internal use only

    private void addRequestParam(String name, String value) {
        // Makes sure a FirstElementArrayList exists at the parameter key before zpost writes the
        // value through the key's "#*" form.
        if (!GlobalContext.zcontains("/request/params/" + name)) {
            GlobalContext.zput("/request/params/" + name, new FirstElementArrayList());
        }
        GlobalContext.zpost("/request/params/" + name + "#*", value);
    }

    private boolean isValidResourceNesting(File resourceScript, String collectionName, String resourceNesting) {
        // verify that there is a valid bonding file
        final File bondingFile = new File(resourceScript.getParentFile(), collectionName + ".bnd");

        if (bondingFile != null && bondingFile.exists()) {
            boolean isValidByFile = false;
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new UTF8FileReader(bondingFile));
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.length() == 0 || line.startsWith("#")) continue;
                    // A matching line marks the nesting valid, but reading goes on, so a malformed
                    // line later in the file still throws.
                    if (line.equals(resourceNesting)) {
                        isValidByFile = true;
                    } else {
                        if (line.startsWith("/")) {
                            throw new RuntimeException("Entries in " + bondingFile.getAbsolutePath() + " cannot start with a slash:  Error " + line);
                        }
                        // Each non-matching entry must be the collection name alone or end with
                        // "/<collection>": in cars.bnd, "people/cars" passes and "people/dogs"
                        // throws.
                        if (!line.equals(collectionName) && !line.endsWith("/" + collectionName)) {
                            throw new RuntimeException("Entries in " + bondingFile.getAbsolutePath() + " must end with the collection name '" + collectionName + "':  Error " + line);
                        }
                    }
                }
            } catch (IOException x) {
                // swallow
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException io) {
                        // ignore
                    }
                }
            }
            if (_logger.isLoggable(Level.FINE)) {
                LogHelper.log(_logger, Level.FINE, CLASS_NAME, "isValidResourceNesting",
                    "Found resource handler ({0}); bonding file found ({1}); is nesting {2} valid? {3}",
                        new Object[]{resourceScript, bondingFile, resourceNesting, isValidByFile});
            }
            // A read failure is swallowed, so the result reflects only the lines read before it.
            return isValidByFile;
        } else {  // no bonding file: nesting must equal the collection name
            // A script therefore serves nested paths only if a bonding file lists them: "cars"
            // passes here, while "people/cars" fails.
            boolean isValidByConvention = collectionName.equals(resourceNesting);
            if (_logger.isLoggable(Level.FINE)) {
                LogHelper.log(_logger, Level.FINE, CLASS_NAME, "isValidResourceNesting",
                    "Found resource handler ({0}); bonding file not found ({1}); is nesting {2} valid by convention?  {3}",
                        new Object[]{resourceScript, bondingFile, resourceNesting, isValidByConvention});
            }
            return isValidByConvention;
        }
    }
}
