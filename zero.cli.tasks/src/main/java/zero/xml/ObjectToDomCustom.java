package zero.xml;

import java.beans.IntrospectionException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Interface to be implemented by external class customizing the XML conversion: {@link ObjectToDomImpl}.
 * <p/> Implement {@link #toXml(Object, Element, Map, int, boolean, ObjectToDomCustom)} to provide custom
 * bean to DOM conversion.
 * <p/> The new class name inheriting from this interface should be registered in the
 * {@code /config/xml/converters} configuration.
 */
public interface ObjectToDomCustom {
    /**
     * Convert a pre-defined class to an {@link Element}.
     * <p/> The code should render the Element based on the content of the current
     * bean passed as parameter.<br/>
     * This method is invoked only if a Converter is found for the runtime class of
     * the value being converted.
     * <p/> In case of circular references (a bean or a field having a reference
     * to a previously serialized object), there is not a direct way to get the
     * ID assigned to that instance.
     * {@code objects} returns its reference using the string
     * {@code "<xmlref-identifier"} (for instance <xmlref-2). That should map
     * the key {idref}. Inject the attribute reference in the element and return.
     * <p/> In case the conversion does not require a new {@link Element} to be
     * created, the {@code parentObjElem} will contain the reference to
     * the {@link Element} currently processed.
     *
     * @param bean                  The current instance of the bean
     * @param parentObjElem         The {@link Element} being currently processed by the calling code.
     * @param objects               {@link Map} of already encountered objects for circular reference detection
     * @param id                    The current element id
     * @param idRefs                Whether id and idref attributes are written
     * @param parent                The calling converter
     * @return the last id used
     */
    public int toXml(Object bean, Element parentObjElem, Map<Object, String> objects, int id, boolean idRefs,
                     ObjectToDomCustom parent)
            throws IntrospectionException, IllegalAccessException, InvocationTargetException, IOException;
}
