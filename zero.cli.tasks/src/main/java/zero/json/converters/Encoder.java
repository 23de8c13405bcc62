package zero.json.converters;

import java.beans.IntrospectionException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import zero.json.Serializer;

/**
 * Writes a value of a registered class as JSON, in place of the built-in encoding.
 */
public interface Encoder {

	/**
	 * Writes bean through serializer.
	 *
	 * @param bean the value to write
	 * @param refMap the objects already written, with their "$jref" paths
	 * @param jref the "$jref" path of bean
	 * @param serializer the encoder writing the surrounding JSON
	 */
	public void write(Object bean, Map<Object, String> refMap, String jref, Serializer serializer)
			throws IllegalArgumentException, IntrospectionException, IllegalAccessException,
			InvocationTargetException, IOException;
}
