/*
 * Checks the URL handler that ZeroURLHandler.initializeHandler installs as Ivy's default. It
 * downloads from a loopback HTTP server, honours the read timeout given in the repository's
 * config/local.properties, and records a 404 and a timeout as errors of the module in the current
 * context. A timeout value that is not a number makes initialization fail with CliException.
 */
package zero.cli.tasks.repo.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ivy.util.url.BasicURLHandler;
import org.apache.ivy.util.url.URLHandler;
import org.apache.ivy.util.url.URLHandlerRegistry;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import zero.cli.tasks.CliException;
import zero.cli.tasks.Repository;

/**
 * The URL handler that GetModules installs: the read timeout of local.properties and the failures
 * it reports for the module being resolved, against a loopback HTTP server.
 */
public class ZeroURLHandlerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private HttpServer server;

	private List<ErrorReport> errors = new ArrayList<ErrorReport>();

	@Before
	public void setUp() throws IOException {
		// Port 0 lets the system pick a free port, which is read back through getAddress.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = "data".getBytes(StandardCharsets.UTF_8);
			if (exchange.getRequestURI().getPath().equals("/slow")) {
				try {
					// Two seconds is well past the 300 ms read timeout the first test sets, so
					// /slow outlasts it.
					Thread.sleep(2000);
				} catch (InterruptedException ex) {
					Thread.currentThread().interrupt();
				}
			}
			if (exchange.getRequestURI().getPath().equals("/missing")) {
				// A length of -1 sends no body.
				exchange.sendResponseHeaders(404, -1);
			} else {
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
		// The handler files errors under the current module, so this list, registered under that
		// module name, collects what the tests assert on.
		ZeroContext.pushNewContext();
		ZeroContext.getContext().set(Report.CURRENT_MODULE, "zero:demo:1.0");
		Map<String, List<ErrorReport>> modules = new HashMap<String, List<ErrorReport>>();
		modules.put("zero:demo:1.0", errors);
		ZeroContext.getContext().set(Report.MODULES, modules);
	}

	@After
	public void tearDown() {
		server.stop(0);
		ZeroContext.popContext();
		// initializeHandler replaces Ivy's global default handler, and restoring a basic one keeps
		// other tests unaffected.
		URLHandlerRegistry.setDefault(new BasicURLHandler());
	}

	@Test
	public void downloadsWithTheTimeoutsOfLocalPropertiesAndReportsFailures() throws Exception {
		ZeroURLHandler.initializeHandler(repository("http.read.timeout=300\n"));
		URLHandler handler = URLHandlerRegistry.getDefault();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();

		File file = new File(tmp.getRoot(), "ok");
		handler.download(new URL(base + "/ok"), file, null);
		assertEquals("data", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

		try {
			handler.download(new URL(base + "/missing"), new File(tmp.getRoot(), "missing"), null);
			fail("404 downloaded");
		} catch (IOException expected) {
		}
		// The 404 is the first error, and its message names the failed URL.
		assertTrue(errors.toString(), errors.get(0).getMessage().contains(base + "/missing"));

		try {
			handler.download(new URL(base + "/slow"), new File(tmp.getRoot(), "slow"), null);
			fail("no timeout");
		} catch (SocketTimeoutException expected) {
		}
		assertEquals(ErrorReport.Type.timeout, errors.get(1).getType());
		// The successful download added no error, so only the 404 and the timeout are recorded.
		assertEquals(2, errors.size());
	}

	@Test(expected = CliException.class)
	public void aTimeoutThatIsNoNumberFails() throws Exception {
		ZeroURLHandler.initializeHandler(repository("http.connect.timeout=soon\n"));
	}

	/**
	 * Creates a fresh home directory holding config/local.properties with the given text, and a
	 * Repository rooted there.
	 */
	private Repository repository(String localProperties) throws IOException {
		File home = tmp.newFolder("zerohome");
		File props = new File(home, "config/local.properties");
		props.getParentFile().mkdirs();
		Files.write(props.toPath(), localProperties.getBytes(StandardCharsets.UTF_8));
		return new Repository(home, null);
	}
}
