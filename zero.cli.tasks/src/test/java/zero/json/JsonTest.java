package zero.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import zero.core.context.Context;
import zero.core.context.GlobalContext;
import zero.json.internal.StringFilterRegistry;

public class JsonTest {

    @Before
    public void setUp() {
        GlobalContext.setContext(new Context());
    }

    @Test
    public void decodesEveryKindOfValue() throws Exception {
        Map<?, ?> m = (Map<?, ?>) Json.decode(
                "{\"s\": \"q\\\"b\\\\s\\/n\\nu\\u00e9\\u00C9\", \"l\": -12, \"d\": 1.5e2, \"big\": 9223372036854775808,"
                        + " \"t\": true, \"f\": false, \"n\": null, \"a\": [1, {\"x\": []}], \"o\": {}}");
        assertTrue(m instanceof HashMap);
        assertEquals("q\"b\\s/n\nu\u00e9\u00c9", m.get("s"));
        assertEquals(Long.valueOf(-12), m.get("l"));
        assertEquals(Double.valueOf(150.0), m.get("d"));
        assertEquals(Double.valueOf(9223372036854775808.0), m.get("big"));
        assertEquals(Boolean.TRUE, m.get("t"));
        assertEquals(Boolean.FALSE, m.get("f"));
        assertTrue(m.containsKey("n") && m.get("n") == null);
        assertEquals(Arrays.asList(1L, singletonMap("x", new ArrayList<Object>())), m.get("a"));
        assertEquals(new HashMap<Object, Object>(), m.get("o"));
    }

    @Test
    public void decodesFromEverySourceAndKeepsOrderWhenAsked() throws Exception {
        String json = "{\"z\": \"\u00e9\", \"a\": 1, \"m\": 2}";
        File file = File.createTempFile("json", ".json");
        try {
            FileOutputStream out = new FileOutputStream(file);
            out.write(json.getBytes("UTF-8"));
            out.close();
            Object fromUrl = Json.decode(file.toURI().toURL());
            Object fromStream = Json.decode(new ByteArrayInputStream(json.getBytes("UTF-8")));
            assertEquals(Json.decode(json), fromUrl);
            assertEquals(Json.decode(json), fromStream);
            assertEquals("\u00e9", ((Map<?, ?>) fromStream).get("z"));
        } finally {
            file.delete();
        }
        Map<?, ?> ordered = (Map<?, ?>) Json.decode(new StringReader(json), true);
        assertEquals(Arrays.asList("z", "a", "m"), new ArrayList<Object>(ordered.keySet()));
    }

    @Test
    public void decodeResolvesJrefs() throws Exception {
        Map<?, ?> m = (Map<?, ?>) Json.decode("{\"a\": {\"k\": [1]}, \"b\": \"$jref:this.a\", \"c\": [\"$jref:this.a.k\"]}");
        assertSame(m.get("a"), m.get("b"));
        assertSame(((Map<?, ?>) m.get("a")).get("k"), ((List<?>) m.get("c")).get(0));
    }

    @Test
    public void malformedInputRaises() {
        String[] bad = { "", "{\"a\": 1,}", "[1 2]", "{\"a\" 1}", "{1: 2}", "\"open", "tru", "[1] x", "{\"a\": \"\\q\"}",
                "01", "-", "1.", "\"\\u12g4\"", "[1,]" };
        for (String json : bad) {
            try {
                Json.decode(json);
                fail("no error for " + json);
            } catch (JsonParserException e) {
                // expected
            } catch (IOException e) {
                fail("not a JsonParserException for " + json + ": " + e);
            }
        }
    }

    @Test
    public void encodesCompactAndFormattedToEveryTarget() throws Exception {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("list", Arrays.asList("a\"\n\u0001", null));
        m.put("ints", new int[] { 1, 2 });
        m.put("bean", new Bean());
        m.put("empty", new HashMap<Object, Object>());
        String compact = "{\"list\":[\"a\\\"\\n\\u0001\",null],\"ints\":[1,2],"
                + "\"bean\":{\"flag\":true,\"name\":\"n\",\"tag\":\"t\"},\"empty\":{}}";
        assertEquals(compact, Json.encode(m, false));

        StringWriter writer = new StringWriter();
        Json.encode(m, writer, false);
        assertEquals(compact, writer.toString());
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        Json.encode(singletonMap("e", "\u00e9"), os, false);
        assertEquals("{\"e\":\"\u00e9\"}", os.toString("UTF-8"));

        assertEquals("{\n  \"a\": [\n    1,\n    {\n      \"b\": true\n    }\n  ]\n}",
                Json.encode(singletonMap("a", Arrays.asList(1, singletonMap("b", true))), true));
    }

    @Test
    public void objectReachedTwiceIsNotCircular() throws Exception {
        Map<String, Object> shared = singletonMap("k", 1L);
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("a", shared);
        m.put("ab", shared);
        m.put("list", Arrays.asList(shared, shared));
        assertEquals("{\"a\":{\"k\":1},\"ab\":{\"k\":1},\"list\":[{\"k\":1},{\"k\":1}]}", Json.encode(m, false));
    }

    @Test
    public void cycleIsWrittenAsJrefAndDecodedBack() throws Exception {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        List<Object> list = new ArrayList<Object>();
        m.put("list", list);
        list.add(m);
        String json = Json.encode(m, false);
        assertEquals("{\"list\":[\"$jref:this\"]}", json);
        Map<?, ?> back = (Map<?, ?>) Json.decode(json);
        assertSame(back, ((List<?>) back.get("list")).get(0));
    }

    @Test
    public void configuredStringFiltersApplyBothWays() throws Exception {
        GlobalContext.zput("/config/json/stringFilters", Arrays.asList(UpperCaseFilter.class.getName()));
        assertEquals("{\"K\":\"V\"}", Json.encode(singletonMap("k", "v"), false));
        assertEquals(singletonMap("k", "v"), Json.decode("{\"K\": \"V\"}"));
    }

    public static class UpperCaseFilter implements StringFilterRegistry.StringFilter {
        public String encodeString(String value) {
            return value.toUpperCase();
        }

        public String decodeString(String value) {
            return value.toLowerCase();
        }
    }

    private static Map<String, Object> singletonMap(String key, Object value) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put(key, value);
        return m;
    }

    public static class Bean {
        public String tag = "t";

        public String getName() {
            return "n";
        }

        public boolean isFlag() {
            return true;
        }
    }
}
