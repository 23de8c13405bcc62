/*
 * Builds Apache mod_proxy configuration text from endpoints grouped by context root. Endpoints
 * arrive one at a time through addEndpoint, or from scanning existing config files in readFiles;
 * each context root gets one Cluster holding a de-duplicated Endpoint list. toString emits one
 * block per cluster in sorted context-root order: either a balancer with one member per endpoint,
 * or a plain ProxyPass to the first endpoint. Each Cluster copies the balancer flag when it is
 * created, so setBalancer must come before any endpoints are added.
 */
package zero.management.tasks;

import java.io.BufferedReader;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zero.core.logging.LogHelper;
import zero.util.UTF8FileReader;

public class ApacheConfig {

    private static final String CLASS_NAME = ApacheConfig.class.getCanonicalName();

    private static final Logger log = Logger.getLogger(CLASS_NAME, "zero.management.resource.messages");
    
    private boolean balancer = false;
        
    static Pattern pattern = Pattern.compile("\\s+(BalancerMember|ProxyPassReverse)\\s+(http://|https://)(\\S+):(\\d+)/(\\S+)(\\s+(\\S+))?");
    
    public void readFiles(List<String> files) {
       
       for (String file : files) {
           File fl = new File(file);
           BufferedReader br = null;
           try {
               br = new BufferedReader(new UTF8FileReader(fl));
               String line = null;
               while ((line = br.readLine()) != null) {
                   Matcher matcher = pattern.matcher(line);
                   while(matcher.find()) {
                       for (int i = 0; i < matcher.groupCount(); i++) {
                           // Repeated adds for one match change nothing, because
                           // Cluster.addEndpoint skips an endpoint equal to one it already holds.
                           addEndpoint(matcher.group(2), matcher.group(3), Long.parseLong(matcher.group(4)), matcher.group(5));
                       }
                   }
               }
           }
           catch (Exception e) {
               // Any failure, such as an unreadable file or a port too long for parseLong, ends
               // processing of this file only: endpoints already added from it stay, and the loop
               // moves on to the next file.
               LogHelper.log(log, Level.WARNING, CLASS_NAME, "readFiles", "ModProxy_UNABLE_TO_PROCESS_FILE", new Object[]{fl, e.getLocalizedMessage()});
           }
           // Closing sits outside the try so the reader is released whether or not reading failed.
           if (br != null) {
               try {
                   br.close();
               }
               catch (Exception e) {
                   log.throwing(CLASS_NAME, "readFiles", e);
               }
           }
       }
       return;
    }

    
    public int getClusterSize() {
        return clusterMap.size();
    }
    
    /**
     * Counts the de-duplicated endpoints across all clusters; clusters holding 2 and 1 endpoints
     * give 3.
     */
    public int getEndpointSize() {
        int epSize = 0;
        for (Map.Entry<String, Cluster> cls : clusterMap.entrySet()) {
            epSize += cls.getValue().getEndpoints().size();
        }        
        return epSize;
    }

    /**
     * The map is keyed by the raw context root, so "app" and "/app" become separate entries even
     * though both clusters print as "/app".
     */
    public void addEndpoint(String protocol, String host, long port, String contextRoot) {
        Cluster cls = clusterMap.get(contextRoot);
        if (cls == null) {
            cls = new Cluster(contextRoot, balancer);
            clusterMap.put(contextRoot, cls);
        }
        cls.addEndpoint(protocol, host, port);
    }
    
    protected HashMap<String, Cluster> clusterMap = new HashMap<String, Cluster>();
    
    public static class Endpoint implements Comparable<Endpoint>{
        String protocol;
        String host;
        long port;
        
        public Endpoint(String protocol, String host, long port) {
            if (!protocol.contains("://")) {
                protocol += "://";
            }
            this.protocol = protocol;
            this.host = host;
            this.port = port;
        }

        @Override
        public String toString() {
            return protocol + host + ":" + port;
        }

        @Override
        public boolean equals(Object o) {
            boolean ret = false;
            if (o instanceof Endpoint) {
                Endpoint e1 = (Endpoint)o;
                ret = e1.protocol.equalsIgnoreCase(this.protocol) && e1.host.equalsIgnoreCase(this.host) && e1.port == this.port;
            }
            return ret;
        }

        @Override
        public int hashCode() {
            return this.toString().hashCode();
        }
        
        public int compareTo(Endpoint o) {
            String me = this.toString();
            return me.compareTo(o.toString());
        }
    }
    
    
    public static class Cluster {
        public String contextRoot;
        
        protected boolean balancer;

        public List<Endpoint> getEndpoints() {
            return endpoint;
        }

        public Cluster(String contextRoot, boolean balancer) {
            // "app" becomes "/app", because the output appends contextRoot directly after the
            // endpoint URL.
            if (!contextRoot.startsWith("/")) {
                contextRoot = "/" + contextRoot;
            }
            this.contextRoot = contextRoot;
            this.balancer = balancer;
        }

        public void addEndpoint(String protocol, String host, long port) {
            Endpoint ep = new Endpoint(protocol, host, port);
            if (!endpoint.contains(ep)) {
                endpoint.add(ep);
            }
        }
        
        List<Endpoint> endpoint = new ArrayList<Endpoint>();
        
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("RewriteRule ^" + contextRoot + "$ " + contextRoot + "/ [R]\n");
            if (balancer) {
                sb.append("<Proxy balancer:/" + contextRoot +"Cluster>\n");
                int i = 0;
                // Sorting reorders the stored list itself, so route=mem0, mem1, ... follow the
                // sorted endpoint strings and come out the same on every call.
                Collections.sort(endpoint);
                for (Endpoint ep : endpoint) {
                    sb.append("\tBalancerMember " + ep + contextRoot + " route=mem"+ i++ + "\n");
                }

                sb.append("</Proxy>\n");
                sb.append("<LocationMatch \"" + contextRoot + "\" >\n");
                sb.append("\tOrder allow,deny\n");
                sb.append("\tAllow from all\n");
                sb.append("\tProxyPass balancer:/" + contextRoot + "Cluster stickysession=zsessionid nofailover=Off\n");
                sb.append("\tProxyPassReverse  balancer:/" + contextRoot + "Cluster\n");
                sb.append("</LocationMatch>\n");
            }
            else {
                // Without a balancer, only the first endpoint in insertion order is proxied, and
                // any others are named in a warning. A cluster put into clusterMap by addEndpoint
                // gets an endpoint at once, so get(0) has an element there.
                if (endpoint.size() > 1) {
                    LogHelper.log(log, Level.WARNING, CLASS_NAME, "toString", "ModProxy_MULTIPLE_ENDPOINTS", new Object[]{contextRoot, endpoint.get(0)});
                }
                sb.append("<LocationMatch \"" + contextRoot + "\" >\n");
                sb.append("\tOrder allow,deny\n");
                sb.append("\tAllow from all\n");
                sb.append("\tProxyPass " + endpoint.get(0) + contextRoot + "\n");
                sb.append("\tProxyPassReverse  " + endpoint.get(0) + contextRoot + "\n");    
                sb.append("</LocationMatch>\n");
            }
            return sb.toString(); 
        }
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        Set<String> keys = clusterMap.keySet();
        List<String> list = new ArrayList<String>();
        list.addAll(keys);
        // Sorting the keys makes the same endpoints always produce the same text, whatever the
        // HashMap order.
        Collections.sort(list);
        for (String key : list) {
            sb.append(clusterMap.get(key).toString());
        }
        return sb.toString();
    }

    public boolean isBalancer() {
        return balancer;
    }

    /**
     * Affects only clusters created after this call.
     */
    public void setBalancer(boolean balancer) {
        this.balancer = balancer;
    }

}
