/*
 * Serializer that stores zone values as UTF-8 JSON text and reports its type as "json". serialize
 * turns the shared null marker into a JSON null before encoding. deserialize decodes the bytes
 * back and returns null when given null. Unsupported values are logged with the offender's class
 * and rethrown unchanged; other encoding failures are wrapped in a RuntimeException.
 */
package zero.core.context.zones;

import java.beans.IntrospectionException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.zones.support.GCNullObject;
import zero.core.context.zones.support.UnSupportedDataTypeException;
import zero.core.logging.LogHelper;
import zero.json.Json;
import zero.util.UTF8Constants;

public class JsonGCSerializer implements GCSerializer {

	private static final String CLASS_NAME = JsonGCSerializer.class.getCanonicalName();
	private static Logger logger = Logger.getLogger(CLASS_NAME, "zero.kernel.messages");

	/**
	 * Marker object that stands for a stored null; serialize compares against it by identity.
	 */
	protected static final Object NULL_OBJECT = GCNullObject.NULL_OBJECT;
	
	@Override
	public Object deserialize(byte[] data) {
		Object ret = null;
		if(data != null) {
		ByteArrayInputStream bis = new ByteArrayInputStream(data);
			
			try {
				ret = Json.decode(bis, true);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		return ret;
	}

	@Override
	public String getType() {
		
		return "json";
	}

	@Override
	public byte[] serialize(Object value) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		OutputStreamWriter writer = new OutputStreamWriter(bos, UTF8Constants.UTF_8_CHARSET);
		
			try {
				// Identity check: only the shared marker instance becomes null, so it is written
				// as JSON null rather than encoded as an object.
				if(value == NULL_OBJECT) {
					value = null;
				}
				Json.encode(value, writer);
				// The writer buffers the encoded characters; without this flush the byte array
				// could miss the tail of the output.
				writer.flush();
			} catch (UnSupportedDataTypeException e) {
				if(logger.isLoggable(Level.SEVERE)) {
					LogHelper.log(logger, 
							Level.SEVERE, CLASS_NAME, "serialize", "UNSUPPORTED_SERIALIZATION_DATA"
							, new Object[]{getType(), value, e.getOffender().getClass(), e.getOffender()});
				}
				throw e;
			} catch (IllegalArgumentException e) {
				throw new RuntimeException(e);
			} catch (IOException e) {
				throw new RuntimeException(e);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			} catch (IntrospectionException e) {
				throw new RuntimeException(e);
			} catch (InvocationTargetException e) {
				throw new RuntimeException(e);
			}
			return bos.toByteArray();
		
	}
}
