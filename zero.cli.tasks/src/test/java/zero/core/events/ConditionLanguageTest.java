/*
 * Parses handler conditions with ConditionFactory.parse and matches them against values in
 * GlobalContext. Each test swaps in a new Context holding /config/task and /config/uri, and the
 * saved context is put back afterwards so other tests see it unchanged.
 */
package zero.core.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import antlr.ANTLRException;
import antlr.RecognitionException;
import antlr.TokenStreamRecognitionException;

import zero.core.context.Context;
import zero.core.context.GlobalContext;

/**
 * Handler conditions as EventEngine.loadHandlers parses them (ConditionFactory.parse).
 */
public class ConditionLanguageTest {

	private Context saved;

	@Before
	public void setUp() {
		saved = GlobalContext.getContext();
		GlobalContext.setContext(new Context());
		GlobalContext.zput("/config/task", "create");
		GlobalContext.zput("/config/uri", "/people/17/x");
	}

	@After
	public void tearDown() {
		GlobalContext.setContext(saved);
	}

	/**
	 * The results map receives the values captured by the condition; null is passed where nothing
	 * is captured.
	 */
	private boolean matches(String condition, Map<String, Object> results) throws ANTLRException {
		return ConditionFactory.parse(condition).match(results);
	}

	@Test
	public void selectorTemplatesAndExistence() throws ANTLRException {
		Map<String, Object> results = new HashMap<String, Object>();
		// The template captures "people" and "17" from /people/17/x, and the trailing | puts the
		// remaining "/x" into pathInfo.
		assertTrue(matches("/config/uri == /{coll}/{id}|", results));
		assertEquals("people", results.get("coll"));
		assertEquals("17", results.get("id"));
		assertEquals("/x", results.get("pathInfo"));
		assertTrue(matches("/config/task==create", null));
		// A bare selector for a path that is not set does not match.
		assertFalse(matches("/config/missing", null));
	}

	@Test
	public void syntaxErrorsGiveColumn() throws ANTLRException {
		// The unclosed case is 23 characters, so the error is at column 24, past its end; in the
		// last case column 29 is the operand after &&.
		String[][] cases = { { "(/config/task == create", "24" }, { "/config/task = create", "15" },
				{ "(/config/task == create) && /config/uri", "29" } };
		for (String[] c : cases) {
			try {
				ConditionFactory.parse(c[0]);
				fail(c[0]);
			} catch (TokenStreamRecognitionException x) {
				assertEquals(c[0], c[1], String.valueOf(x.recog.column));
			} catch (RecognitionException x) {
				assertEquals(c[0], c[1], String.valueOf(x.column));
			}
		}
	}
}
