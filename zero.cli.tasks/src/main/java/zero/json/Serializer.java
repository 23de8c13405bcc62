package zero.json;

import java.beans.IntrospectionException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

/**
 * Writes JSON text. Custom encoders (zero.json.converters.Encoder) write their values through it.
 */
public interface Serializer {

	/**
	 * Writes bean and everything reachable from it.
	 */
	public void encode(Object bean) throws IllegalArgumentException, IntrospectionException,
			IllegalAccessException, InvocationTargetException, IOException;

	/**
	 * Pushes written text on to the underlying output.
	 */
	public void flush() throws IOException;

	/**
	 * Nothing more may be written after close.
	 */
	public void close() throws IOException;

	/**
	 * Writes s as is, without quoting or escaping.
	 */
	public void writeRawString(String s) throws IOException;

	public void writeNull() throws IOException;

	public void writeNumber(Number value) throws IOException;

	public void writeBoolean(Boolean value) throws IOException;

	/**
	 * Writes value as a quoted, escaped JSON string.
	 */
	public void writeString(String value) throws IOException;

	public void writeCharacter(Character c) throws IOException;

	/**
	 * Layout hooks: compact output writes nothing for them, formatted output writes a space, a
	 * line break, the current indentation, and raises or lowers the indentation.
	 */
	public void space() throws IOException;

	public void newLine() throws IOException;

	public void indent() throws IOException;

	/**
	 * Each indentPush is paired with an indentPop, so indentation returns to its level once the
	 * nested value is written.
	 */
	public void indentPush();

	public void indentPop();
}
