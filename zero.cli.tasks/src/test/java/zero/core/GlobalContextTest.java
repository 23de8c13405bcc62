/*
 * Two runs of the same application share the /app zone: Put stores a greeting in one run and Get
 * reads it back in the next. Get also reads /tmp/lazy, which holds no value, so a gcMiss event
 * fires and Lazy supplies the value through /event/result. The handlers are named by class in the
 * configuration, so they report what they read through the static list seen.
 */
package zero.core;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zero.core.context.GlobalContext;

/**
 * The global context as task handlers use it.
 */
public class GlobalContextTest {

	/**
	 * Cleared before each test and filled by Get, in the order it reads.
	 */
	static final List<Object> seen = new ArrayList<Object>();

	public static class Put {
		public void onCliTask() {
			GlobalContext.zput("/app/greeting", "hello");
		}
	}

	public static class Get {
		public void onCliTask() {
			seen.add(GlobalContext.zget("/app/greeting"));
			seen.add(GlobalContext.zget("/tmp/lazy"));
		}
	}

	public static class Lazy {
		public void onGcMiss() {
			// The value put in /event/result becomes the result of the zget that missed.
			GlobalContext.zput("/event/result", "made for " + GlobalContext.zget("/event/uri"));
		}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() {
		seen.clear();
		App.captureErrors();
	}

	@After
	public void tearDown() throws IOException {
		App.restore();
	}

	@Test
	public void appZonePersistsAndGcMissSuppliesValues() throws IOException {
		App app = new App(tmp.newFolder("app"), App.cliTask("put", Put.class) + App.cliTask("get", Get.class)
				+ "/config/handlers += [{\"events\": \"gcMiss\", \"handler\": \"" + Lazy.class.getName()
				+ ".class\", \"conditions\": \"/event/uri == /tmp/lazy\"}]\n");
		// The separate runs show that the greeting put by the first run is still there in the
		// second.
		assertEquals(0, app.run("put"));
		assertEquals(0, app.run("get"));
		assertEquals(Arrays.asList("hello", "made for /tmp/lazy"), seen);
	}
}
