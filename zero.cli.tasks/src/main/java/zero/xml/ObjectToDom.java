/*
 * Declares the conversion of a bean into a DOM Document, with a flag for writing id and idref
 * attributes and the name of the root element.
 */
package zero.xml;

import java.beans.IntrospectionException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.w3c.dom.Document;

public interface ObjectToDom {
    public Document toXml(Object bean, boolean idRefs, String rootElementName) throws IllegalArgumentException,
            IntrospectionException, IllegalAccessException, InvocationTargetException, IOException;
}
