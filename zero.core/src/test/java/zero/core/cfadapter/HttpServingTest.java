package zero.core.cfadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.zip.GZIPInputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * "zero run" serving an application: static files, directory listings, language variants,
 * compression, parameters, uploads and the access log, over HTTP on 127.0.0.1.
 */
public class HttpServingTest {

    /**
     * Class-level, so the application directory outlives every test that talks to the single
     * process.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Shared by all tests; it stays null if runApplication fails before assigning it.
     */
    private static RunningApp app;

    @BeforeClass
    public static void runApplication() throws Exception {
        // tmpDir is app/uploads inside the application root, which the multipart test later
        // expects to be empty. The handler registration matches GET and POST only when the path is
        // exactly /params.
        app = new RunningApp(tmp.newFolder("app"),
                "/config/fileserver/directoryBrowsing = true\n"
                + "/config/fileserver/contentNegotiation = true\n"
                + "/config/accessLog/fileName = \"access.log\"\n"
                + "/config/tmpDir = \"" + new File(tmp.getRoot(), "app/uploads").getPath() + "\"\n"
                + "/config/handlers += [{\"events\": [\"GET\", \"POST\"], "
                + "\"handler\": \"zero.core.cfadapter.ParamsHandler.class\", \"conditions\": \"/request/path == /params\"}]\n");
        // index.html backs the root. dir and list have no index, for the redirect and listing
        // tests. hello.html.fr is the only variant of hello.html.
        app.write("public/index.html", "<p>home</p>");
        app.write("public/dir/a.txt", "a");
        app.write("public/list/b.txt", "b");
        app.write("public/hello.html.fr", "bonjour");
        app.start();
    }

    @AfterClass
    public static void stopApplication() throws Exception {
        // Without this check, a failed runApplication would end in a NullPointerException that
        // hides the first error.
        if (app != null) {
            app.stop();
        }
    }

    @Test
    public void rootServesIndexHtml() throws Exception {
        HttpURLConnection c = app.get("/", null);
        assertEquals(200, c.getResponseCode());
        assertEquals("text/html", c.getContentType());
        assertEquals("<p>home</p>", RunningApp.body(c));
    }

    @Test
    public void missingFileIs404ErrorPage() throws Exception {
        // body reads the error stream for status 400 and above, so the text of the error page can
        // be checked.
        HttpURLConnection c = app.get("/nothing.html", null);
        assertEquals(404, c.getResponseCode());
        assertTrue(RunningApp.body(c).contains("404 Not Found"));
    }

    @Test
    public void directoryWithoutSlashRedirects() throws Exception {
        // The query must survive the redirect: /dir?x=1 becomes the absolute /dir/?x=1. It can be
        // read because RunningApp turns off redirect following.
        HttpURLConnection c = app.get("/dir?x=1", null);
        assertEquals(301, c.getResponseCode());
        assertEquals("http://127.0.0.1:" + app.port + "/dir/?x=1", c.getHeaderField("Location"));
    }

    @Test
    public void directoryWithoutIndexIsListed() throws Exception {
        // list holds only b.txt and no index.html, so with directoryBrowsing on, the answer is a
        // generated listing that links to it.
        HttpURLConnection c = app.get("/list/", null);
        assertEquals(200, c.getResponseCode());
        assertTrue(RunningApp.body(c).contains("<a href=\"b.txt\">b.txt</a>"));
    }

    @Test
    public void acceptLanguagePicksTheLanguageVariant() throws Exception {
        // Only a .fr variant exists. The answer must be that file, labelled fr, with its type
        // taken from .html rather than the .fr suffix.
        HttpURLConnection c = app.get("/hello.html", Collections.singletonMap("Accept-Language", "de;q=0.5, fr-CH"));
        assertEquals(200, c.getResponseCode());
        assertEquals("bonjour", RunningApp.body(c));
        assertEquals("text/html", c.getContentType());
        assertEquals("fr", c.getHeaderField("Content-Language"));
    }

    @Test
    public void acceptEncodingGzipCompressesTheBody() throws Exception {
        // gzip has the default q of 1 against deflate's 0.5, so gzip must be chosen.
        HttpURLConnection c = app.get("/", Collections.singletonMap("Accept-Encoding", "deflate;q=0.5, gzip"));
        assertEquals("gzip", c.getHeaderField("Content-Encoding"));
        // HttpURLConnection doesn't decompress, so the stream is wrapped in GZIPInputStream before
        // comparing with the plain file.
        assertEquals("<p>home</p>", new String(RunningApp.readAll(new GZIPInputStream(c.getInputStream())), StandardCharsets.UTF_8));
    }

    @Test
    public void queryAndFormParametersReachRequestParams() throws Exception {
        // ParamsHandler prints the names sorted, each with all its values. The repeated a gives
        // [1, 2] in request order, and %20 becomes a space.
        assertEquals("a=[1, 2];b=[x y];", RunningApp.body(app.get("/params?a=1&b=x%20y&a=2", null)));
        // Query and form body are merged: %C3%A9 is decoded as UTF-8 to é, the empty g gives [],
        // and q=0 comes from the query string.
        HttpURLConnection c = app.post("/params?q=0", "application/x-www-form-urlencoded", "f=%C3%A9&g=".getBytes());
        assertEquals("f=[é];g=[];q=[0];", RunningApp.body(c));
    }

    @Test
    public void multipartUploadGivesParamsAndFiles() throws Exception {
        // Boundary XyZ: a plain field, then a file part whose content holds a CRLF. The CRLF
        // before --XyZ-- belongs to the delimiter, not to the file.
        String body = "--XyZ\r\nContent-Disposition: form-data; name=\"field\"\r\n\r\nvalue\r\n"
                + "--XyZ\r\nContent-Disposition: form-data; name=\"up\"; filename=\"a.txt\"\r\nContent-Type: text/plain\r\n\r\n"
                + "line1\r\nline2\r\n--XyZ--\r\n";
        HttpURLConnection c = app.post("/params", "multipart/form-data; boundary=XyZ", body.getBytes(StandardCharsets.UTF_8));
        // Fields come before files in ParamsHandler's output, and the file content keeps its inner
        // CRLF.
        assertEquals("field=[value];up=a.txt,text/plain,line1\r\nline2;", RunningApp.body(c));
        File uploads = new File(app.root, "uploads");
        // Polls up to 50 times 100 ms, which lets the temporary files be removed after the
        // response was read.
        for (int i = 0; i < 50 && uploads.list().length > 0; i++) {
            Thread.sleep(100);
        }
        assertEquals("the temporary files are deleted", 0, uploads.list().length);
    }

    @Test
    public void accessLogGetsALinePerRequest() throws Exception {
        RunningApp.body(app.get("/dir/a.txt?log=1", null));
        File log = new File(app.root, "logs/access.log");
        // The request line, status 200 and size 1, the length of the one-byte a.txt.
        String expected = "\"GET /dir/a.txt?log=1 HTTP/1.1\" 200 1 ";
        // Waits until the file exists and holds the line, for at most 50 times 100 ms.
        for (int i = 0; i < 50 && !(log.isFile() && new String(Files.readAllBytes(log.toPath())).contains(expected)); i++) {
            Thread.sleep(100);
        }
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains(expected));
    }
}
