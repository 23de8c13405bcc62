/*
 * Serializer that uses standard Java object serialization and reports its type as "ser". Values
 * pass through an in-memory object stream in each direction. Write failures are logged and
 * rethrown as UnSupportedDataTypeException carrying the offending value; read failures become a
 * RuntimeException.
 */
package zero.core.context.zones;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.zones.support.UnSupportedDataTypeException;
import zero.core.logging.LogHelper;

public class JavaGCSerializer implements GCSerializer {

	private static final String CLASS_NAME = JavaGCSerializer.class.getCanonicalName();
	private static Logger logger = Logger.getLogger(CLASS_NAME, "zero.kernel.messages");

	@Override
	public byte[] serialize(Object obj) {
		byte[] res = null;
		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(os);
			oos.writeObject(obj);
			// Closing the object stream flushes its buffered bytes into the byte array; reading
			// the array before this would give incomplete data.
			oos.close();
			res =  os.toByteArray();
		} catch (IOException e) {
			if(logger.isLoggable(Level.SEVERE)) {
				LogHelper.log(logger, Level.SEVERE, CLASS_NAME
						, "serialize", "UNABLE_TO_SERIALIZE_ZONE", new Object[]{obj, getType()}, e);
			}
			UnSupportedDataTypeException use = new UnSupportedDataTypeException(e);
			// The value is attached as the offender so a caller can report which object could not
			// be written.
			use.setOffender(obj);
			throw use;
		}
		return res;
	}

	@Override
	public Object deserialize(byte[] data) {
		Object ret = null;
		ByteArrayInputStream is = new ByteArrayInputStream(data);
		
		try {
		ObjectInputStream ois = new ObjectInputStream(is);
		ret = ois.readObject();
		} catch(Exception e) {
			if(logger.isLoggable(Level.SEVERE)) {
				LogHelper.log(logger, Level.SEVERE, CLASS_NAME
						, "deserialize", "UNABLE_TO_SERIALIZE_ZONE", new Object[]{data, getType()}, e);
			}
			throw new RuntimeException(e);
		}
		return ret;
	}

	@Override
	public String getType() {
		return "ser";
	}

}
