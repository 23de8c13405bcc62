/*
 * Turns an object graph into a DOM document by recursion over its values. The three-argument toXml
 * builds the document and starts the recursive toXml. That method handles null, repeated objects
 * and custom converters, and otherwise hands off to processKnownTypes. processKnownTypes writes
 * scalars as text and, for maps, collections, arrays and beans, appends one child element per
 * entry and calls the recursive toXml on it. All calls share one map of already-seen objects and
 * thread one id counter: each call gets the id of the element it fills and returns the last id it
 * used.
 */
package zero.xml;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zero.core.logging.LogHelper;
import zero.json.internal.ReferenceMap;

/**
 * Default conversion of an Object to an XML {@link Document}.
 *
 * @see ObjectToDomCustom#toXml(Object, Element, Map, int, boolean, ObjectToDomCustom)
 */
public class ObjectToDomImpl implements ObjectToDomCustom, ObjectToDom {
    private static final String CLAZZ_NAME = ObjectToDomImpl.class.getCanonicalName();

    private static final Logger LOGGER = Logger.getLogger(CLAZZ_NAME, "zero.kernel.messages");

    /**
     * Prefix of the reference strings kept in the seen-objects map; each is followed by the id of
     * the element that first held the object, e.g. "<xmlref-1" for a bean written into the root.
     */
    public static final String xmlref = "<xmlref-";

    /**
     * @return a Document according to the bean template
     */
    @Override
    public Document toXml(Object bean, boolean idRefs, String rootElementName) throws IllegalArgumentException,
            IntrospectionException, IllegalAccessException, InvocationTargetException, IOException {
        final String methodName = "toXML(Object, String)";
        if (LOGGER.isLoggable(Level.FINE)) {
            LogHelper.log(LOGGER, Level.FINE, CLAZZ_NAME, methodName,
                    "bean -> {0}, rootElementName -> {1}", new Object[]{bean, rootElementName});
        }

        // A null bean with a root name still yields a document with an empty root element; only
        // when both are missing is no document built.
        if ((bean == null) && (rootElementName == null)) {
            return null;
        }

        if (rootElementName == null) {
            // Derives the root name from the class, e.g. a class MyBean gives mybean.
            rootElementName = ObjectToDomHelper.getSimpleClazzNameforXml(bean.getClass());
        }

        Document xmlDoc = ObjectToDomHelper.createDocument(rootElementName, idRefs);
        // createDocument gives the root id 1 when idRefs is set, so the recursion starts at 1 to
        // match it; a fresh ReferenceMap per call keeps references within one document.
        this.toXml(bean, xmlDoc.getDocumentElement(), new ReferenceMap(), 1, idRefs, this);

        return xmlDoc;
    }

    /**
     * Default converter DOM from bean
     *
     * @return the last id used
     */
    @Override
    public int toXml(Object bean, Element parentElement, Map<Object, String> objects, int id, boolean idRefs,
                     ObjectToDomCustom parent)
            throws IntrospectionException, IllegalAccessException, InvocationTargetException, IOException {
        final String methodName = "toXML_r";
        if (LOGGER.isLoggable(Level.FINE)) {
            LogHelper.log(LOGGER, Level.FINE, CLAZZ_NAME, methodName, "bean -> {0}, parentElement -> {1}",
                    new Object[]{bean, parentElement});
        }

        // A null value leaves the caller's element empty and consumes no id.
        if (bean == null) {
            if (LOGGER.isLoggable(Level.FINE)) {
                LogHelper.log(LOGGER, Level.FINE, CLAZZ_NAME, methodName, "The bean value is null");
            }

            return id;
        }

        // Looked up before any registration, so an object already written by the map, collection,
        // array or bean branch is referenced instead of recursed into, which stops cycles; scalars
        // are never registered and are written in full every time.
        String matchedIdRef = objects.get(bean);
        if (matchedIdRef != null) {

            // This is a case of circular reference, we assign the link to create an empty element
            if (LOGGER.isLoggable(Level.FINE)) {
                LogHelper.log(LOGGER, Level.FINE, CLAZZ_NAME, methodName, "Circular reference detected at {0}",
                        new Object[]{bean});
            }

            // Writes a nested element named after the class that takes the next id and carries the
            // stored reference string as idref. Example: a bean A registered as <xmlref-1 whose
            // property self returns A gets, inside the self element with id 2, a child with id 3
            // and idref <xmlref-1, and 3 is returned.
            ObjectToDomHelper.appendChildElement(parentElement,
                    ObjectToDomHelper.getSimpleClazzNameforXml(bean.getClass()), ++id, matchedIdRef, idRefs);

            return id;
        }

        ObjectToDomCustom customConverter;
        // A converter registered for the bean takes precedence over every built-in branch,
        // including maps and collections; it receives this instance as parent, while
        // processKnownTypes gets the caller's parent.
        if ((customConverter = ConverterFactory.getConverter(bean)) != null) {
            if (LOGGER.isLoggable(Level.FINE)) {
                LogHelper.log(LOGGER, Level.FINE, CLAZZ_NAME, methodName, "Custom converter applied for {0}",
                        new Object[]{bean});
            }

            id = customConverter.toXml(bean, parentElement, objects, id, idRefs, this);
        } else {
            id = processKnownTypes(bean, parentElement, objects, id, idRefs, parent);
        }
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.exiting(CLAZZ_NAME, methodName, new Object[]{parentElement, id});
        }

        return id;
    }

    /**
     * Create the correspondent XML representation for the bean.
     *
     * @return the last id used
     */
    @SuppressWarnings("unchecked")
    protected int processKnownTypes(Object bean, Element parentElement, Map<Object, String> objects, int id,
                                    boolean idRefs, ObjectToDomCustom parent)
            throws IOException, IntrospectionException, IllegalAccessException, InvocationTargetException {
        final String methodName = "preocessKnownTypes";

        if ((bean.getClass().isPrimitive()) || (bean instanceof String) || (bean instanceof Boolean)
                || (bean instanceof Number) || (bean instanceof Character) || (bean instanceof Enum)) {
            if (LOGGER.isLoggable(Level.FINE)) {
                LogHelper.log(LOGGER, Level.FINE, CLAZZ_NAME, methodName, "Converted to string for {0}",
                        new Object[]{bean});
            }

            // Scalars become the text of the caller's element through toString, e.g. 42 becomes
            // "42" and an enum its toString; no id is consumed.
            parentElement.setTextContent(bean.toString());
        } else if (bean instanceof Map) {
            if (LOGGER.isLoggable(Level.FINE)) {
                LogHelper.log(LOGGER, Level.FINE, CLAZZ_NAME, methodName, "Start converting map for {0}",
                        new Object[]{bean});
            }

            Map map = (Map) bean;

            // Registers the container under the id of the element it fills, before its entries are
            // written, so an entry pointing back at it becomes a reference.
            objects.put(bean, xmlref + Integer.valueOf(id).toString());
            // id now names the first free id, which the next child element takes.
            ++id;

            for (Object _entry : map.entrySet()) {
                Map.Entry entry = (Map.Entry) _entry;
                // Each key's toString becomes the child element's name, so it must be a legal XML
                // name or createElement throws a DOMException; the child takes the current free id
                // and the recursion returns the last id it used.
                id = toXml(entry.getValue(),
                        ObjectToDomHelper.appendChildElement(parentElement, entry.getKey().toString(), id, null, idRefs),
                        objects, id, idRefs, parent);
                // Moves past the last used id so the next entry gets a fresh one.
                id++;
            }
            // Steps back to the last used id; for an empty map the increment and decrement cancel
            // and the incoming id is returned.
            id--;
            if (LOGGER.isLoggable(Level.FINE)) {
                LogHelper.log(LOGGER, Level.FINE, CLAZZ_NAME, methodName, "Done converting map for {0}",
                        new Object[]{bean});
            }
        } else if (bean instanceof Collection) {

            if (LOGGER.isLoggable(Level.FINE)) {
                LogHelper.log(LOGGER, Level.FINE, CLAZZ_NAME, methodName, "Start converting collection for {0}",
                        new Object[]{bean});
            }

            Collection collection = (Collection) bean;

            objects.put(bean, xmlref + Integer.valueOf(id).toString());
            ++id;

            int index = 0;
            for (Object item : collection) {
                // Items become item elements with a zero-based index attribute, and a null item
                // still leaves an empty item element that took an id. Example: a two-item list
                // filling element 5 registers <xmlref-5, puts scalar items at ids 6 and 7 with
                // index 0 and 1, and returns 7.
                id = toXml(item,
                        ObjectToDomHelper
                                .appendChildElement(parentElement, ObjectToDomHelper.ARRAY_LIST_ELEMENT_KEY, id, null,
                                        idRefs, index),
                        objects, id, idRefs, parent);
                index++;
                id++;
            }
            id--;

            if (LOGGER.isLoggable(Level.FINE)) {
                LogHelper.log(LOGGER, Level.FINE, CLAZZ_NAME, methodName, "Done converting collection for {0}",
                        new Object[]{bean});
            }
        } else if (bean.getClass().isArray()) {

            if (LOGGER.isLoggable(Level.FINE)) {
                LogHelper.log(LOGGER, Level.FINE, CLAZZ_NAME, methodName, "Start converting array for {0}",
                        new Object[]{bean});
            }

            objects.put(bean, xmlref + Integer.valueOf(id).toString());
            ++id;

            for (int i = 0; i < Array.getLength(bean); i++) {
                // Array.get boxes primitive elements, so an int[] writes each value as text
                // through the scalar branch; the array position becomes the index attribute.
                Object beanElement = Array.get(bean, i);
                id = toXml(beanElement,
                        ObjectToDomHelper
                                .appendChildElement(parentElement, ObjectToDomHelper.ARRAY_LIST_ELEMENT_KEY, id, null,
                                        idRefs, i),
                        objects, id, idRefs, parent);
                id++;
            }
            id--;
            if (LOGGER.isLoggable(Level.FINE)) {
                LogHelper.log(LOGGER, Level.FINE, CLAZZ_NAME, methodName, "Done converting array for {0}",
                        new Object[]{bean});
            }
        } else {
            if (LOGGER.isLoggable(Level.FINE)) {
                LogHelper.log(LOGGER, Level.FINE, CLAZZ_NAME, methodName, "Start converting bean for {0}",
                        new Object[]{bean});
            }

            objects.put(bean, xmlref + Integer.valueOf(id).toString());
            ++id;

            // Stopping introspection at Object leaves out properties Object declares, such as
            // class.
            BeanInfo bi = Introspector.getBeanInfo(bean.getClass(), Object.class);
            Map<String, Field> publicFields = new HashMap<String, Field>();
            // Public non-final fields are collected so the ones without a matching public getter
            // can still be written after the properties.
            for (Field field : bean.getClass().getFields()) {
                int mod = field.getModifiers();
                if (Modifier.isPublic(mod) && !Modifier.isFinal(mod)) {
                    publicFields.put(field.getName(), field);
                }
            }

            for (PropertyDescriptor pd : bi.getPropertyDescriptors()) {
                Method getter = pd.getReadMethod();
                // Only properties with a public read method are written; write-only properties are
                // skipped.
                if ((getter != null) && Modifier.isPublic(getter.getModifiers())) {
                    // A no-argument call; an exception thrown by the getter surfaces as
                    // InvocationTargetException and aborts the conversion.
                    Object value = getter.invoke(bean, (Object[]) null);

                    id = toXml(value, ObjectToDomHelper.appendChildElement(parentElement, pd.getName(), id, null, idRefs),
                            objects, id, idRefs, parent);
                    id++;

                    if (LOGGER.isLoggable(Level.FINE)) {
                        LogHelper.log(LOGGER, Level.FINE, CLAZZ_NAME, methodName,
                                "Converting bean property {0} for {1}", new Object[]{pd.getName(), bean});
                    }

                    // Drops a field of the same name so a value exposed both as property and field
                    // is written once, as the property.
                    publicFields.remove(pd.getName());
                }
            }
            // Remaining fields come out in HashMap iteration order, which need not match their
            // declaration order.
            for (Map.Entry<String, Field> entry : publicFields.entrySet()) {
                String fieldName = entry.getKey();
                Field field = entry.getValue();

                if (LOGGER.isLoggable(Level.FINE)) {
                    LogHelper.log(LOGGER, Level.FINE, CLAZZ_NAME, methodName,
                            "Converting bean field {0} for {1}", new Object[]{fieldName, field});
                }

                // field.get reads the value directly, without going through any getter.
                id = toXml(field.get(bean), ObjectToDomHelper.appendChildElement(parentElement, fieldName, id, null, idRefs),
                        objects, id, idRefs, parent);
                id++;
            }
            // Same adjustment as the other branches: e.g. a bean filling element 1 with two scalar
            // properties puts them at ids 2 and 3 and returns 3; with no properties or fields it
            // returns 1.
            id--;
            if (LOGGER.isLoggable(Level.FINE)) {
                LogHelper.log(LOGGER, Level.FINE, CLAZZ_NAME, methodName, "Done converting bean for {0}",
                        new Object[]{bean});
            }
        }
        // Callers add one to this value to get the id for their next child element.
        return id;
    }
}
