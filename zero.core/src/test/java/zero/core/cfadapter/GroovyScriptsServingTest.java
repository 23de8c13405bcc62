/*
 * Builds one application in a class-wide temporary folder, starts it once through RunningApp
 * before all tests and stops it after them. Each test then sends HTTP requests to it and compares
 * the status code and body. Every script is prefixed with a helper w that prints to
 * /request/writer, so a response body is exactly what the matching event method wrote.
 */
package zero.core.cfadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * "zero run" serving Groovy scripts and templates under public/ and REST resources
 * app/resources/<collection>.groovy, over HTTP on 127.0.0.1.
 */
public class GroovyScriptsServingTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static RunningApp app;

    @BeforeClass
    public static void runApplication() throws Exception {
        app = new RunningApp(tmp.newFolder("app"), "");
        String write = "def w(s) { zget('/request/writer').print(s) }\n";
        app.write("public/hello.groovy", write + "def onGET() { w('hello ' + zget('/request/method')) }\n");
        app.write("public/app.groovy", write + "def onGET() { w('pathInfo ' + zget('/event/pathInfo')) }\n");
        app.write("public/page.gt", "<p>Hello ${zget('/request/params/name')}</p>");
        // The people resource defines list, retrieve, create, update and delete handlers but no
        // onDeleteCollection, which the 405 check relies on.
        app.write("app/resources/people.groovy", write
                + "def onList() { w('list') }\n"
                + "def onRetrieve() { w('retrieve ' + zget('/request/params/peopleId')) }\n"
                + "def onCreate() { w('create') }\n"
                + "def onUpdate() { w('update ' + zget('/request/params/peopleId')) }\n"
                + "def onDelete() { w('delete ' + zget('/request/params/peopleId')) }\n");
        app.write("app/resources/cars.groovy", write + "def onList() { w('cars of ' + zget('/request/params/peopleId')) }\n");
        // cars.bnd places cars under people, so /resources/people/7/cars reaches cars.groovy with
        // peopleId 7; bikes is left without such a file for the contrasting case.
        app.write("app/resources/cars.bnd", "people/cars\n");
        app.write("app/resources/bikes.groovy", write + "def onList() { w('bikes') }\n");
        app.start();
    }

    @AfterClass
    public static void stopApplication() throws Exception {
        // app stays null if the RunningApp constructor threw, and then there is nothing to stop.
        if (app != null) {
            app.stop();
        }
    }

    private static String request(String method, String path) throws Exception {
        HttpURLConnection c = app.get(path, null);
        // The method has to be set before getResponseCode opens the connection, because
        // HttpURLConnection refuses a new method once connected.
        c.setRequestMethod(method);
        // Status and body are joined as "<code> <body>", e.g. "200 hello GET".
        return c.getResponseCode() + " " + RunningApp.body(c);
    }

    @Test
    public void scriptRunsItsOnGET() throws Exception {
        assertEquals("200 hello GET", request("GET", "/hello.groovy"));
    }

    @Test
    public void templateRendersARequestParameter() throws Exception {
        assertEquals("200 <p>Hello Ann</p>", request("GET", "/page.gt?name=Ann"));
    }

    @Test
    public void pathAfterTheScriptIsItsPathInfo() throws Exception {
        assertEquals("200 pathInfo /x/y", request("GET", "/app.groovy/x/y"));
    }

    @Test
    public void resourceMethodsCallTheScriptsEventMethods() throws Exception {
        assertEquals("200 list", request("GET", "/resources/people"));
        assertEquals("200 retrieve 7", request("GET", "/resources/people/7"));
        assertEquals("200 create", request("POST", "/resources/people"));
        assertEquals("200 update 7", request("PUT", "/resources/people/7"));
        assertEquals("200 delete 7", request("DELETE", "/resources/people/7"));
        // No onDeleteCollection in the script.
        assertTrue(request("DELETE", "/resources/people").startsWith("405 "));
    }

    @Test
    public void nestedCollectionNeedsItsBndFile() throws Exception {
        assertEquals("200 cars of 7", request("GET", "/resources/people/7/cars"));
        // Without bikes.bnd the member 7 of people is retrieved instead.
        assertEquals("200 retrieve 7", request("GET", "/resources/people/7/bikes"));
    }

    @Test
    public void unknownCollectionIs404() throws Exception {
        assertTrue(request("GET", "/resources/nothing").startsWith("404 "));
    }
}
