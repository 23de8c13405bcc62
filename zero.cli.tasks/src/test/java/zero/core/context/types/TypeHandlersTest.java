/*
 * Checks how Context reads values through value paths after initialize: with no
 * /config/typeHandlers set, and with one entry mapping a value class name to its handler class
 * name.
 */
package zero.core.context.types;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import zero.core.context.Context;
import zero.util.FirstElementArrayList;

/**
 * Type handlers chosen by /config/typeHandlers, walking value paths ("/zone/path#a/b").
 */
public class TypeHandlersTest {

	@Test
	public void contextWithoutTypeHandlersUsesTheDefaults() {
		Context context = new Context();
		context.initialize();
		context.zput("/config/list", Arrays.asList("a", "b"));
		// The part after # is a zero-based list index, so ["a", "b"] at #1 gives "b".
		assertEquals("b", context.zget("/config/list#1"));
	}

	@Test
	public void firstElementListInsideAMap() {
		Context context = new Context();
		Map<String, String> typeHandlers = new HashMap<String, String>();
		typeHandlers.put(FirstElementArrayList.class.getName(), FirstElementListTypeHandler.class.getName());
		// The handler map is put before initialize is called.
		context.zput("/config/typeHandlers", typeHandlers);
		context.initialize();

		FirstElementArrayList<String> values = new FirstElementArrayList<String>();
		values.addAll(Arrays.asList("a", "b"));
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("id", values);
		context.zput("/config/params", params);

		assertEquals("a", context.zget("/config/params#id"));
		assertEquals("b", context.zget("/config/params#id/*/1"));
		assertEquals(values, context.zget("/config/params#id/*"));
	}
}
