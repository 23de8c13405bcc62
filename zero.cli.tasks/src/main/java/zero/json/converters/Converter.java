package zero.json.converters;

/**
 * Converts values of one class to JSON and back. Implementations have a public no-argument
 * constructor and are registered in /config/json/converters, keyed by the name of the class they
 * convert.
 */
public interface Converter extends Encoder {

	/**
	 * Builds the Java value from its decoded JSON form.
	 */
	public Object toObject(Object json);
}
