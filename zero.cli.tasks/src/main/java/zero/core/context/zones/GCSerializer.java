/*
 * Turns zone values into bytes and back; getType names the format.
 */
package zero.core.context.zones;

public interface GCSerializer {

	byte[] serialize(Object obj); 
	
	Object deserialize(byte[] data);
	
	String getType();
	
}
