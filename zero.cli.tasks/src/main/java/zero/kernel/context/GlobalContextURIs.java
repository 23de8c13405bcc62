/*
 * Names each entry of a hierarchical global context as a slash-separated string path. Each nested
 * class holds the paths under one branch (app, config, event, request, tmp). Its `_self` is the
 * branch prefix, and child paths are built by appending one more segment to that prefix. Some
 * paths are also parsed once into `ParsedURI` constants through `URIParser` when their class is
 * initialised, so callers can reuse the parsed form. `getRelativeUri` reverses the nesting by
 * stripping a parent path from a child path.
 */
package zero.kernel.context;

import zero.core.context.uri.ParsedURI;
import zero.core.context.uri.URIParser;

public class GlobalContextURIs {

    public static class App {

        public static final String _self = "/app";
    }

    public static class Config {

        /**
         * Root prefix for configuration; every `Config` path and all its nested branches start
         * with "/config".
         */
        public static final String _self = "/config";

        public static final String name = _self + "/name";

        public static final String dependencies = _self + "/dependencies";

        public static final String zerohome = _self + "/zerohome";

        public static final String id = _self + "/id";

        public static final String instanceNumber = _self + "/instanceNumber";

        public static final String root = _self + "/root";

        public static final String appLogDir = _self + "/appLogDir";

        public static final String instanceLogDir = _self + "/instanceLogDir";

        public static final String tmpDir = _self + "/tmpDir";

        public static final String exitCode = _self + "/exitCode";

        public static final String mimeTypes = _self + "/mimeTypes";

        public static final String maxStopTime = _self + "/maxStopTime";

        public static final String maxLockWait = _self + "/maxLockWait";

        /**
         * Parsed once during `Config` class initialisation and shared by every caller, so these
         * parses are not repeated per lookup.
         */
        public static final ParsedURI MIME_TYPES = URIParser.parse(Config.mimeTypes);

        public static final ParsedURI DEPENDENCIES = URIParser.parse(Config.dependencies);

        /**
         * Handlers and interpreters exist only in parsed form, with no matching string constant.
         */
        public static final ParsedURI HANDLERS = URIParser.parse(_self + "/handlers");

        public static final ParsedURI INTERPRETERS = URIParser.parse(_self + "/interpreters");

        public static final class Xml {

            /**
             * `Config._self` is qualified because a bare `_self` here would name the nested
             * class's own field.
             */
            public static final String _self = Config._self + "/xml";

            public static final String converters = _self + "/converters";

            public static final String objectToDom = _self + "/objectToDom";
        }

        public static final class Json {

            public static final String _self = Config._self+"/json";

            public static final String converters = _self+"/converters";

            public static final String stringFilters = _self+"/stringFilters";

            public static final String prettyPrint = _self+"/prettyPrint";

        }

        public static final class Tasks {

            public static final String _self = Config._self+"/tasks";

            public static final String defaultExtensions = _self+"/defaultExtensions";
        }

        public static class Runtime {

            public static final String _self = GlobalContextURIs.Config._self + "/runtime";

            public static final String natives = _self + "/natives";

            public static final String classpath = _self + "/classpath";

            public static final String bootstrapClasspath = _self + "/bootstrapClasspath";

        }

        public static class Security {

            public static final String _self = GlobalContextURIs.Config._self + "/security";

            public static final String CACHE_CONTROL = _self + "/cacheControl";
        }

        public static class ZSO {

            public static final String _self = GlobalContextURIs.Config._self + "/zso";

            public static class Recycle{

                /**
                 * Qualified so this resolves to "/config/zso/recycle"; compare `Tmp.ZSO.Recycle`,
                 * which builds a path with the same tail under "/tmp".
                 */
                public static final String _self = GlobalContextURIs.Config.ZSO._self+"/recycle";

                public static final String inParallel =  _self+"/inParallel";

                public static final String pauseTime =  _self+"/pauseTime";
            }

        }

    }

    public static class Event {

        public static final String _self = "/event";

        public static final String done = _self + "/done";

        public static final String task = _self + "/task";

        /**
         * The last segment is "_name", not "name", so this is "/event/_name".
         */
        public static final String name = _self + "/_name";

        public static final String parentPath = _self+"/parentPath";

        public static final String matchedURI = _self+"/matchedURI";

        public static final String pathInfo = _self+"/pathInfo";

        public static final String resolvedHandlers = _self+"/resolvedHandlers";

        public static final String resolvingEvent = _self+"/resolvingEvent";

        public static final String uri = _self+"/uri";

        /**
         * The segment is "subTask" with a capital T, while the field name is lower case.
         */
        public static final String subtask = _self+"/subTask";

        public static final ParsedURI NAME = URIParser.parse(Event.name);

        public static final ParsedURI RESOLVED_HANDLERS = URIParser.parse(Event.resolvedHandlers);

        public static final String IS_AUTHORIZED = _self + "/isAuthorized";

        public static final String USERNAME = _self + "/username";

        public static final String PASSWORD = _self + "/password";

        public static final String REQUIRE_SSL = _self + "/requireSSL";

        public static final String REDIRECT_SSL = _self + "/redirectSSL";
    }

    public static class Request {

        public static final String _self = "/request";

        public static final String STATUS = _self + "/status";

        public static final String METHOD = _self + "/method";

        public static final String PATH = _self + "/path";

        public static final String SCHEME = _self + "/scheme";

        public static final String IS_SECURE = _self + "/isSecure";

        public static final String COMMITTED = _self + "/committed";

        public static class Headers {

            public static final String _self = Request._self + "/headers";

            /**
             * Header paths split into "in" and "out" sub-branches, e.g.
             * "/request/headers/in/Authorization".
             */
            public static final String IN_AUTHORIZATION = _self + "/in/Authorization";

            public static final String OUT_CACHE_CONTROL = _self + "/out/Cache-Control";
        }
    }

    public static class Tmp {

        public static final String _self = "/tmp";

        public static class ZSO {

            public static final String _self = Tmp._self + "/zso";

            public static class Recycle {

                /**
                 * The unqualified `ZSO` resolves to the enclosing `Tmp.ZSO`, so `reason` becomes
                 * "/tmp/zso/recycle/reason".
                 */
                public static final String _self = ZSO._self+"/recycle";

                public static final String reason = _self+"/reason";
            }
        }

        public static class Task {

            public static final String _self = Tmp._self+"/task";

            public static final String noMessage = _self+"/noMessage";

        }

    }

    /**
     * Returns the part of uri after parent and its separator, e.g. parent "/event" and uri
     * "/event/task" give "task"; returns null when uri does not start with parent and a separator.
     */
    public static String getRelativeUri(String parent,String uri){

        // Stays null for an exact match (parent "/event", uri "/event") and for sibling prefixes
        // (parent "/event", uri "/events/x"), because the test requires parent followed by "/". A
        // null uri throws at the `startsWith` call.
        String relativeURI = null;

        if (uri.startsWith(parent + "/")){

            // The +1 skips the separator after parent.
            relativeURI = uri.substring(parent.length()+1);
        }

        return relativeURI;
    }

}
