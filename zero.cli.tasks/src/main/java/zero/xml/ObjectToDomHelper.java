package zero.xml;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zero.core.logging.LogHelper;

/**
 * Helpers for building an XML {@link Document}.
 */
public class ObjectToDomHelper {
    private static final String CLAZZ_NAME = ObjectToDomHelper.class.getCanonicalName();

    private static final Logger LOGGER = Logger.getLogger(CLAZZ_NAME, "zero.kernel.messages");

    public static final String ARRAY_LIST_ELEMENT_KEY = "item";

    /**
     * The name of the attribute for referencing a previously defined element.
     */
    public static final String IDREF_ATTR_NAME = "idref";

    /**
     * The name of the attribute holding the id of an element.
     */
    public static final String ID_ATTR_NAME = "id";

    /**
     * The name of the attribute for defining the index of an element within a collection.
     */
    public static final String INDEX_ATTR_NAME = "index";

    /**
     * Returns a new Document
     *
     * @return a new Document
     */
    public static Document createDocument(String rootElementName, boolean idRefs) {
        final String methodName = "createDocument";

        // Callers get null both here and when the parser or the DOM fails, so a null result always
        // means that no document was built.
        if (rootElementName == null) {
            LogHelper.log(LOGGER, Level.SEVERE, CLAZZ_NAME, methodName, "MISSING_ROOT");

            return null;
        }

        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

            DocumentBuilder docBuilder = dbf.newDocumentBuilder();
            Document doc = docBuilder.newDocument();

            Element root = doc.createElement(rootElementName);
            // The root always takes id "1", so conversion must start counting from 1 to keep ids
            // unique. setIdAttribute marks the attribute as a DOM ID, so getElementById can find
            // the element.
            if (idRefs) {
                root.setAttribute(ID_ATTR_NAME, "1");
                root.setIdAttribute(ID_ATTR_NAME, true);
            }
            doc.appendChild(root);
            return doc;
        } catch (DOMException de) {
            LogHelper.log(LOGGER, Level.SEVERE, CLAZZ_NAME, methodName, "ERROR_DOCUMENT_CREATION", de);
        } catch (ParserConfigurationException pce) {
            LogHelper.log(LOGGER, Level.SEVERE, CLAZZ_NAME, methodName, "ERROR_DOCUMENT_CREATION", pce);
        }
        return null;
    }

    /**
     * Appends a child element to the parent
     *
     * @return the newly created element
     */
    public static Element appendChildElement(Element parentElement, String childElementName, int childElementId,
                                             String matchedId, boolean idRefs) {
        // An index of -1 leaves out the index attribute, which suits map entries and bean
        // properties.
        return appendChildElement(parentElement, childElementName, childElementId, matchedId, idRefs, -1);
    }

    /**
     * Appends a child element to the parent, marking it with the supplied index when not negative
     *
     * @return the newly created element
     */
    public static Element appendChildElement(Element parentElement, String childElementName, int childElementId,
                                             String matchedId, boolean idRefs, int index) {
        final String methodName = "appendChildElement";
        if (LOGGER.isLoggable(Level.FINE)) {
            LogHelper.log(LOGGER, Level.FINE, CLAZZ_NAME, methodName,
                    "parentElement -> {0}, childElementName -> {1}, childElementId -> {2}, matchedId -> {3}, idRefs -> {4}, index -> {5}",
                    new Object[]{parentElement, childElementName, childElementId, matchedId, idRefs, index});
        }

        // parentElement must belong to a document, because the child is created through its owner
        // document.
        Document doc = parentElement.getOwnerDocument();
        Element child = doc.createElement(childElementName);
        // matchedId is set only for a repeated object. With idRefs it points at the first
        // occurrence. Without ids there is nothing to point at, so only the fixed marker is
        // written.
        if (idRefs) {
            child.setAttribute(ID_ATTR_NAME, Integer.valueOf(childElementId).toString());
            child.setIdAttribute(ID_ATTR_NAME, true);
            if (matchedId != null) {
                child.setAttribute(IDREF_ATTR_NAME, matchedId);
            }
        } else {
            if (matchedId != null) {
                child.setAttribute(IDREF_ATTR_NAME, "CIRCULAR_REFERENCE");
            }
        }
        // Zero is a valid index, which is why the test is not "> 0".
        if (index >= 0) {
            child.setAttribute(INDEX_ATTR_NAME, Integer.valueOf(index).toString());
        }
        parentElement.appendChild(child);
        return child;
    }

    /**
     * Returns the value useful for the XML format: lower case, no array brackets and "$" replaced by "_".
     *
     * @return the value useful for the XML format.
     */
    public static String getSimpleClazzNameforXml(Class clazz) {
        final String methodName = "getSimpleClazzName";
        if (LOGGER.isLoggable(Level.FINE)) {
            LogHelper.log(LOGGER, Level.FINE, CLAZZ_NAME, methodName, "clazz -> {0}", clazz);
        }

        // The result is used as an element name, so it must be a legal XML name or createElement
        // throws DOMException.
        String simpleClazzName = clazz.getSimpleName().toLowerCase();
        // For an array the brackets are cut off, so String[] and String[][] both become "string".
        if (clazz.isArray()) {
            simpleClazzName = simpleClazzName.substring(0, simpleClazzName.indexOf("["));
        }
        // For DOM, $ is NOK
        if (simpleClazzName.indexOf('$') != -1) {
            simpleClazzName = simpleClazzName.replace('$', '_');
        }

        if (LOGGER.isLoggable(Level.FINE)) {
            LogHelper.log(LOGGER, Level.FINE, CLAZZ_NAME, methodName, "simpleClazzName -> {0}", simpleClazzName);
        }

        return simpleClazzName;
    }
}
