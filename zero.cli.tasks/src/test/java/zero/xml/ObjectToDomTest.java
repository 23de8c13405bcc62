/*
 * Checks that ObjectToDomImpl turns a bean into a DOM document. Each getter of Holder becomes a
 * child element of a root named "holder", and list items and map entries become nested elements.
 * Every element gets a distinct id, and an object met a second time is written as a reference to
 * the id of its first element. Holder supplies both repeats: getOwner returns the bean itself and
 * getSame returns the list instance that getList returns.
 */
package zero.xml;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zero.core.context.Context;
import zero.core.context.GlobalContext;

public class ObjectToDomTest {

    @Before
    public void setUp() {
        // Each test runs with a fresh Context installed as the global one.
        GlobalContext.setContext(new Context());
    }

    @Test
    public void convertsBeanMapAndListWithIdRefs() throws Exception {
        Document doc = new ObjectToDomImpl().toXml(new Holder(), true, null);
        Element root = doc.getDocumentElement();
        assertEquals("holder", root.getNodeName());

        Element list = child(root, "list");
        assertEquals("x", ((Element) list.getChildNodes().item(0)).getTextContent());
        // The second list item carries its position, counted from 0, as its index attribute.
        assertEquals("1", ((Element) list.getChildNodes().item(1)).getAttribute("index"));
        assertEquals("v", child(child(root, "map"), "k").getTextContent());
        assertEquals("n", child(root, "name").getTextContent());

        // every element has its own id
        NodeList all = doc.getElementsByTagName("*");
        Set<String> ids = new HashSet<String>();
        for (int i = 0; i < all.getLength(); i++) {
            ids.add(((Element) all.item(i)).getAttribute("id"));
        }
        // The sizes are equal only if no two elements share an id value; two elements without the
        // attribute would both add "" and count once.
        assertEquals(all.getLength(), ids.size());

        // a repeated object refers to the element of its first occurrence
        assertEquals(ObjectToDomImpl.xmlref + root.getAttribute("id"), ref(child(root, "owner")));
        assertEquals(ObjectToDomImpl.xmlref + list.getAttribute("id"), ref(child(root, "same")));
    }

    /**
     * Returns the first direct child with the given name, and fails the test with a message
     * instead of returning null when there is none.
     */
    private static Element child(Element parent, String name) {
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i).getNodeName().equals(name)) {
                return (Element) nodes.item(i);
            }
        }
        throw new AssertionError("no element " + name + " in " + parent.getNodeName());
    }

    /**
     * Reads idref from the first child node, which must be an element.
     */
    private static String ref(Element element) {
        return ((Element) element.getFirstChild()).getAttribute("idref");
    }

    public static class Holder {
        private final List<Object> list = new ArrayList<Object>(Arrays.asList("x", "y"));

        private final Map<String, Object> map = new LinkedHashMap<String, Object>();

        public Holder() {
            map.put("k", "v");
        }

        public List<Object> getList() {
            return list;
        }

        public Map<String, Object> getMap() {
            return map;
        }

        public String getName() {
            return "n";
        }

        public Holder getOwner() {
            return this;
        }

        /**
         * Returns the same instance as getList, so the converter sees one object twice.
         */
        public List<Object> getSame() {
            return list;
        }
    }
}
