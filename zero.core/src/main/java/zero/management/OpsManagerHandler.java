/*
 * Serves an operations endpoint and also acts as its client. onGET, onDELETE and onPOST read the
 * request path, query and body from GlobalContext and check a local token first. They then pick a
 * target by path (every application, the running one under _self, or a named one), hand the action
 * to OpsManager and write the HTTP status back into GlobalContext. The static methods go the other
 * way: each builds a URL to another application's _self endpoint and opens a Connection through
 * createConnection. Each creates a token file in that application's home, sends it in a
 * securedToken header, and deletes the token and closes the connection in finally whatever the
 * outcome.
 */
package zero.management;

import java.beans.IntrospectionException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import zero.core.connection.Connection;
import zero.core.connection.ConnectionException;
import zero.core.context.GlobalContext;
import zero.core.security.token.LocalTokenUtils;
import zero.core.views.ViewEngine;
import zero.json.Json;

public class OpsManagerHandler
{
  private static final String CLASS_NAME = OpsManagerHandler.class.getName();
  private static final Logger _logger = Logger.getLogger(CLASS_NAME, "zero.management.rest.resources.messages");

  public static final String ACTION_OPERATION_KEY = "operation";
  public static final String ACTION_START = "start";
  public static final String ACTION_STOP = "stop";
  public static final String ACTION_RECYCLE = "recycle";
  public static final String ACTION_STATUS = "status";
  public static final String ACTION_STATS = "stats";
  public static final String ACTION_INFO = "info";

  public static final String HTTP_METHOD_GET = "GET";
  public static final String HTTP_METHOD_POST = "POST";
  public static final String HTTP_METHOD_PUT = "PUT";
  public static final String HTTP_METHOD_DELETE = "DELETE";
  public static final String APPLICATION_URI = "/opsmanager/application";
  public static final String APPLICATION_URI_SLASH = "/opsmanager/application/";
  public static final String ACTION_QUERY_PARAMETER = "q";
  public static final String SELF_APPLICATION = "_self";
  public static final String SELF_APPLICATION_URI = "/opsmanager/application/_self";
  public static final String RELATIVE_SELF_APPLICATION_URI = SELF_APPLICATION_URI.substring(1);
  public static final String MANAGEMENT_CONN_API_SSL_CONFIG = "managementConfig";
  /**
   * GlobalContext key, /config/connection/http/managementConfig, whose settings createConnection
   * copies into every outgoing connection.
   */
  private static final String DEFAULT_MANAGEMENT_CONFIG = "/config/connection/http/" + MANAGEMENT_CONN_API_SSL_CONFIG;

  /**
   * Matches case-insensitively with or without the trailing slash, so /OPSMANAGER/application/
   * counts too; the length test is a cheap filter before the string comparison.
   */
  protected boolean isRequestForAllApps(String path)
  {
    boolean isRequest = false;
    if (((path.length() == APPLICATION_URI.length()) && (path.equalsIgnoreCase(APPLICATION_URI))) || ((path.length() == APPLICATION_URI_SLASH.length()) && (path.equalsIgnoreCase(APPLICATION_URI_SLASH)))) {
      isRequest = true;
    }
    return isRequest;
  }
  /**
   * Unlike the all-applications test, no trailing slash is accepted:
   * /opsmanager/application/_self/ fails here and falls to the named-application branches, where
   * the name becomes "_self/".
   */
  protected boolean isRequestForSelf(String path) {
    boolean isRequest = false;
    if ((path.length() == SELF_APPLICATION_URI.length()) && (path.equalsIgnoreCase(SELF_APPLICATION_URI))) {
      isRequest = true;
    }
    return isRequest;
  }

  // Only a caller holding a token file of this application (LocalTokenUtils.createToken) is served;
  // any other request is refused with 403.
  protected boolean isTokenValid() {
    // The token comes from the incoming header named by LocalTokenUtils.SECURITY_TOKEN_HEADER and
    // is checked against the configured application root; a missing header gives null, which is
    // passed to validateToken as is.
    String token = (String)GlobalContext.zget("/request/headers/in/" + LocalTokenUtils.SECURITY_TOKEN_HEADER, null);
    if (LocalTokenUtils.validateToken((String)GlobalContext.zget("/config/root"), token)) {
      return true;
    }
    // Every handler returns at once on false, so this 403 is the whole response and no view is
    // set.
    GlobalContext.zput("/request/status", Integer.valueOf(403));
    return false;
  }

  @SuppressWarnings("unchecked")
  public void onGET() {
    if (!isTokenValid()) return;
    try {
      String path = (String)GlobalContext.zget("/request/path");
      Map<String, Object> jo = null;
      // A missing query parameter defaults to the status query
      String q = (String)GlobalContext.zget("/request/params/q", null);
      // An unknown q on the all-applications path sets 404 yet still renders an empty JSON object;
      // on the self and named paths an unknown q leaves jo null and the status untouched.
      if (isRequestForAllApps(path)) {
        if ((q == null) || (q.equalsIgnoreCase(ACTION_STATUS))) {
          jo = OpsManager.getAllStatus();
        } else if ((q != null) && (q.equalsIgnoreCase(ACTION_STATS))) {
          jo = OpsManager.getAllStats();
        } else if ((q != null) && (q.equalsIgnoreCase(ACTION_INFO)))
          jo = OpsManager.getAllInfo();
        else
          GlobalContext.zput("/request/status", Integer.valueOf(404));
      }
      else if (isRequestForSelf(path)) {
        if ((q == null) || (q.equalsIgnoreCase(ACTION_STATUS))) {
          jo = OpsManager.getSelfStatus();
        } else if ((q != null) && (q.equalsIgnoreCase(ACTION_STATS))) {
          jo = OpsManager.getSelfStats();
        } else if ((q != null) && (q.equalsIgnoreCase(ACTION_INFO)))
          jo = OpsManager.getSelfInfo();
      }
      else {
        // APPLICATION_URI_SLASH is 24 characters long, so /opsmanager/application/shop yields the
        // name shop.
        String appName = path.substring(APPLICATION_URI_SLASH.length());
        if ((q == null) || (q.equalsIgnoreCase(ACTION_STATUS))) {
          jo = OpsManager.getStatus(appName);
        } else if ((q != null) && (q.equalsIgnoreCase(ACTION_STATS))) {
          jo = OpsManager.getStats(appName);
        } else if ((q != null) && (q.equalsIgnoreCase(ACTION_INFO)))
          jo = OpsManager.getInfo(appName);
      }
      // A null result, from an unmatched query or an OpsManager call returning null, is rendered
      // as an empty JSON object rather than skipping the view.
      if (jo == null)
        jo = new HashMap<String, Object>();
      // The view name and the output map are stored under request keys before ViewEngine.render is
      // called.
      GlobalContext.zput("/request/view", "JSON");
      GlobalContext.zput("/request/json/output", jo);
      ViewEngine.render();
    } catch (ManagementException ex) {
      // A ManagementException from any branch ends with 404 and nothing rendered.
      GlobalContext.zput("/request/status", Integer.valueOf(404));
    }
  }

  public void onDELETE()
  {
    if (!isTokenValid()) return;
    String path = (String)GlobalContext.zget("/request/path");
    // Stays 404 when OpsManager throws ManagementException before a branch assigns 204; the status
    // is written after the try in both cases.
    int status = 404;
    try {
      if (isRequestForAllApps(path)) {
        OpsManager.stopAll();
        status = 204;
      } else if (isRequestForSelf(path)) {
        OpsManager.stopSelf();
        status = 204;
      }
      else {
        OpsManager.stop(path.substring(APPLICATION_URI_SLASH.length()));
        status = 204;
      } } catch (ManagementException ex) {
    
    }GlobalContext.zput("/request/status", Integer.valueOf(status));
  }

  public void onPOST() throws IOException {
    if (!isTokenValid()) return;
    String path = (String)GlobalContext.zget("/request/path");
    int status = 404;
    InputStream is = (InputStream)GlobalContext.zget("/request/input");
    @SuppressWarnings("unchecked")
    Map<String, Object> jo = (Map<String, Object>)Json.decode(is);

    // Only the operation key of the decoded body is used; a body that decodes to null leaves
    // operation null, which matches no action and keeps 404.
    String operation = null;
    if (jo != null) {
      operation = (String)jo.get(ACTION_OPERATION_KEY);
    }
    try
    {
      // start has no _self branch: a start POSTed to /opsmanager/application/_self passes neither
      // inner test and answers 404.
      if (ACTION_START.equals(operation)) {
        if (isRequestForAllApps(path)) {
          OpsManager.startAll();
          status = 204;
        }
        else if (!isRequestForSelf(path)) {
          OpsManager.start(path.substring(APPLICATION_URI_SLASH.length()));
          status = 204;
        }
      }
      else if (ACTION_RECYCLE.equals(operation))
        if (isRequestForAllApps(path)) {
          OpsManager.recycleAll();
          status = 204;
        }
        else if (isRequestForSelf(path)) {
          OpsManager.recycleSelf();
          status = 204;
        }
        else {
          OpsManager.recycle(path.substring(APPLICATION_URI_SLASH.length()));
          status = 204;
        }
    }
    catch (ManagementException localManagementException)
    {
    }
    GlobalContext.zput("/request/status", Integer.valueOf(status));
  }

  /**
   * Fetches the target's status by GET on opsmanager/application/_self?q=status relative to
   * baseApplicationUrl and returns the decoded JSON map. Any reply code other than 200 becomes an
   * IOException. appHome is where the temporary token file is created and, in finally, deleted
   * again.
   */
  public static Map<String, Object> getApplicationStatus(URL baseApplicationUrl, String appHome)
    throws IOException, ConnectionException { URL statusUrl;
    String tokenName = null;
    Connection connection = null;
    try {
      statusUrl = new URL(baseApplicationUrl, new StringBuilder().append(RELATIVE_SELF_APPLICATION_URI).append('?').append(ACTION_QUERY_PARAMETER).append('=').append(ACTION_STATUS).toString());

      String urlStr = statusUrl.toString();
      connection = createConnection(urlStr, Connection.Operation.GET);
      // The token is created only after the connection exists; if createConnection throws,
      // tokenName is still null and finally deletes nothing.
      tokenName = LocalTokenUtils.createToken(appHome);
      connection.addRequestHeader("securedToken", tokenName);
      if (connection == null) {
        throw new IOException("Status could not be retrieved: Unable to get connnection");
      }
      Connection.Response response = connection.getResponse();
      String responseCode = response.getResponseStatus();
      if (!(responseCode.equals("200"))) {
        throw new IOException("Status could not be retrieved:  ReponseCode =" + responseCode);
      }

      // The body is read as UTF-8 and decoded as JSON into the returned map.
      String result = response.getResponseBodyAsString("UTF-8");
      return (Map)Json.decode(result);
    }
    finally {
      if (tokenName != null) {
        LocalTokenUtils.deleteToken(appHome, tokenName);
      }
      if (connection != null)
        connection.close();
    }
  }

  /**
   * Same exchange as getApplicationStatus, but with q=stats, so the reply is the target's
   * statistics map.
   */
  public static Map<String, Object> getApplicationStats(URL baseApplicationUrl, String appHome)
    throws IOException, ConnectionException { URL statsUrl;
    String tokenName = null;
    Connection connection = null;
    try
    {
      statsUrl = new URL(baseApplicationUrl, new StringBuilder().append(RELATIVE_SELF_APPLICATION_URI).append('?').append(ACTION_QUERY_PARAMETER).append('=').append(ACTION_STATS).toString());

      String urlStr = statsUrl.toString();
      connection = createConnection(urlStr, Connection.Operation.GET);
      tokenName = LocalTokenUtils.createToken(appHome);
      connection.addRequestHeader("securedToken", tokenName);
      Connection.Response response = connection.getResponse();
      String responseCode = response.getResponseStatus();
      if (!(responseCode.equals("200"))) {
        throw new IOException("Stats could not be retrieved:  ReponseCode =" + responseCode);
      }

      String result = response.getResponseBodyAsString("UTF-8");
      return (Map)Json.decode(result);
    }
    finally {
      if (tokenName != null) {
        LocalTokenUtils.deleteToken(appHome, tokenName);
      }
      if (connection != null)
        connection.close();
    }
  }

  /**
   * Sends DELETE to the target's _self URI, which onDELETE routes to OpsManager.stopSelf; only 204
   * counts as success, any other code becomes an IOException.
   */
  public static void stopApplication(URL baseApplicationUrl, String appHome)
    throws IOException, ConnectionException
  {
    String tokenName = null;
    Connection connection = null;
    try {
      URL stopUrl = new URL(baseApplicationUrl, RELATIVE_SELF_APPLICATION_URI);
      String urlStr = stopUrl.toString();
      connection = createConnection(urlStr, Connection.Operation.DELETE);

      // For https URLs the protocol configuration is set again, with httpsConfig naming
      // managementConfig, after createConnection has already set it from the defaults.
      if (urlStr.startsWith("https")) {
        Map<String, Object> parms = new HashMap<String, Object>();
        parms.put("httpsConfig", MANAGEMENT_CONN_API_SSL_CONFIG);
        connection.setProtocolConfiguration("https", parms);
      }

      tokenName = LocalTokenUtils.createToken(appHome);

      connection.addRequestHeader("securedToken", tokenName);
      Connection.Response response = connection.getResponse();
      String responseCode = response.getResponseStatus();
      // The body is read and discarded before the code is checked.
      response.getResponseBodyAsString();

      if (!(responseCode.equals("204")))
        throw new IOException("Stop URL could not be reached:  ReponseCode =" + responseCode);
    }
    finally {
      if (tokenName != null)
        LocalTokenUtils.deleteToken(appHome, tokenName);
      if (connection != null)
        connection.close();
    }
  }

  /**
   * Reads the target's context by GET on the _self URI with gc=all; only a 200 reply is accepted,
   * and the decoded map is returned after finally has removed the token and closed the connection.
   */
  public static Map<String, Object> getGlobalContext(URL baseApplicationUrl, String appHome)
    throws IOException, ConnectionException { Map<String, Object> jo = null;
    String tokenName = null;
    Connection connection = null;
    try
    {
      URL gcURL = new URL(baseApplicationUrl, RELATIVE_SELF_APPLICATION_URI + "?gc=all");
      String urlStr = gcURL.toString();
      Connection.Operation op = Connection.Operation.GET;
      connection = createConnection(urlStr, op);

      if (urlStr.startsWith("https")) {
        Map<String, Object> parms = new HashMap<String, Object>();
        parms.put("httpsConfig", MANAGEMENT_CONN_API_SSL_CONFIG);
        connection.setProtocolConfiguration("https", parms);
      }

      tokenName = LocalTokenUtils.createToken(appHome);

      connection.addRequestHeader("securedToken", tokenName);
      Connection.Response response = connection.getResponse();
      String responseCode = response.getResponseStatus();
      if (!(responseCode.equals("200")))
        throw new IOException("getGlobalContext URL could not be reached:  ReponseCode =" + responseCode);
      String result = response.getResponseBodyAsString("UTF-8");
      jo = (Map<String, Object>)Json.decode(result);
    }
    finally {
      if (tokenName != null)
        LocalTokenUtils.deleteToken(appHome, tokenName);
      if (connection != null)
        connection.close();
    }
    return jo;
  }

  /**
   * Restarts the target by POSTing an operation of recycle to its _self URI, which onPOST routes
   * to OpsManager.recycleSelf; only 204 counts as success.
   */
  public static void restartApplication(URL baseApplicationUrl, String appHome)
    throws IOException, ConnectionException {
    Connection connection = null;
    String tokenName = null;
    try {
      URL restartUrl = new URL(baseApplicationUrl, RELATIVE_SELF_APPLICATION_URI);

      String urlStr = restartUrl.toString();
      connection = createConnection(urlStr, Connection.Operation.POST);

      if (urlStr.startsWith("https")) {
        Map<String, Object> parms = new HashMap<String, Object>();
        parms.put("httpsConfig", MANAGEMENT_CONN_API_SSL_CONFIG);
        connection.setProtocolConfiguration("https", parms);
      }
      connection.addRequestHeader("Content-Type", "application/json");
      tokenName = LocalTokenUtils.createToken(appHome);
      connection.addRequestHeader("securedToken", tokenName);

      // Built from ACTION_OPERATION_KEY and ACTION_RECYCLE so the encoded body is exactly the key
      // and value that onPOST tests.
      Map<String, Object> jo = new HashMap<String, Object>();
      jo.put(ACTION_OPERATION_KEY, ACTION_RECYCLE);
      connection.setRequestBody(Json.encode(jo));

      Connection.Response response = connection.getResponse();
      String responseCode = response.getResponseStatus();
      response.getResponseBodyAsString();

      if (!(responseCode.equals("204")))
        throw new IOException("Restart URL could not be reached:  ReponseCode =" + responseCode);
    }
    catch (IllegalArgumentException e) {
      throw new RuntimeException(e);
    } catch (IllegalAccessException e) {
      throw new RuntimeException(e);
    } catch (IntrospectionException e) {
      throw new RuntimeException(e);
    } catch (InvocationTargetException e) {
      throw new RuntimeException(e);
    } finally {
      if (tokenName != null)
        LocalTokenUtils.deleteToken(appHome, tokenName);
      if (connection != null)
        connection.close();
    }
  }

  // Builds a connection preset with the default management configuration
  @SuppressWarnings("unchecked")
  private static Connection createConnection(String urlStr, Connection.Operation operation) {
    Connection connection = new Connection(urlStr, operation);
    String protocol = "http";
    // Defaults are copied into a fresh map so adding httpsConfig never alters the map held in
    // GlobalContext; the configuration must exist, since putAll of null throws
    // NullPointerException.
    Map<String, Object> parms = new HashMap<String, Object>();
    Map<String, Object> defaultParms = (Map)GlobalContext.zget(DEFAULT_MANAGEMENT_CONFIG);
    parms.putAll(defaultParms);
    if (urlStr.startsWith("https:")) {
      parms.put("httpsConfig", MANAGEMENT_CONN_API_SSL_CONFIG);
      protocol = "https";
    }

    connection.setProtocolConfiguration(protocol, parms);

    return connection;
  }
}
