package zero.json;

import antlr.TokenStreamSelector;
import antlr.collections.AST;

import java.beans.IntrospectionException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.json.antlr.JsonLexer;
import zero.json.antlr.JsonParser;
import zero.json.antlr.JsonTreeWalker;
import zero.json.internal.JsonEncoder;
import zero.json.internal.JsonEncoderVerbose;
import zero.json.internal.JsonToObject;
import zero.json.internal.OrderedJsonParserCallback;
import zero.json.internal.StandardJsonParserCallback;
import zero.json.internal.StringFilterRegistry;
import zero.util.LoggableReader;
import zero.util.UTF8Constants;

/**
 * Class used by scripts for encoded JSON objects or create JSON objects to 
 * return to the caller.  Note that this class is also used internally by 
 * the kernel.  
 * 
 * The object returned from decode() will be of the following types: 
 *   - String, Boolean, Long/Double, null, array, map.
 *   - Long/Double are used when a number is encountered.  If no 
 *     decimal point is found, Long will be used, otherwise Double 
 *     will be used.
 *   - Array entries may be null, representing null JSON input
 *   - Map keys may be null, representing null JSON keys
 * 
 * The input object to encode() should be one of the above.  Other objects 
 * are handled by Z Machine specific encoding supports.
 * 
 * 
 */
@SuppressWarnings({"unchecked","rawtypes"})
public class Json {
	/** This class' name. */
	private static final String CLASS_NAME = Json.class.getCanonicalName();

	/** A java.util.logging.Logger instance for the system's logger. */
	private static final Logger logger = Logger.getLogger(
			CLASS_NAME, "zero.kernel.messages");
	
	/**
	 * Decodes the JSON string passed in.
	 * 
	 * @param json Input string.
	 * @return Object decoded from input string.
	 * @throws IOException Thrown if anything does wrong during the decoding.
	 */
	public static Object decode(String json) throws IOException {
		// Defaults to unordered decoding, which uses StandardJsonParserCallback.
		return decode(json, false);
	}
	
	/**
	 * Decodes the JSON input stream passed in.
	 * 
	 * @param input Input stream.
	 * @return Object decoded from input string.
	 * @throws IOException Thrown if anything does wrong during the decoding.
	 */
	public static Object decode(InputStream input) throws IOException {
		return decode(input, false);
	}
	
	/**
	 * Decodes the JSON Reader passed in.
	 * 
	 * @param reader Input reader.
	 * @return Object decoded from input string.
	 * @throws IOException Thrown if anything does wrong during the decoding.
	 */
	public static Object decode(Reader reader) throws IOException {
		return decode(reader, false);
	}
	
	/**
	 * Decodes the JSON URL passed in.
	 * 
	 * @param url The URL passed in.
	 * @return Object decoded from input string.
	 * @throws IOException Thrown if anything does wrong during the decoding.
	 * @throws MalformedURLException Thrown if the url is invalid
	 */
	public static Object decode(URL url) throws IOException, MalformedURLException {
		return decode(url, false);
	}
	
	public static Object decode(String json, boolean ordered) throws IOException {
		return decode(new StringReader(json), ordered);
	}
	
	public static Object decode(String json, JsonParserCallback callback) throws IOException {
		return decode(new StringReader(json), callback);
	}

	public static Object decode(InputStream input, boolean ordered) throws IOException {
		Reader reader = getReader(input);
		return decode(reader, ordered);
	}

	public static Object decode(InputStream input, JsonParserCallback callback) throws IOException {
		Reader reader = getReader(input);
		return decode(reader, callback);
	}


	private static Reader getReader(InputStream input) {
		// Stream bytes are always decoded as UTF-8, whatever charset the source declares.
		return new InputStreamReader(input, UTF8Constants.UTF_8_CHARSET);
	}
	

	public static Object decode(Reader reader, boolean ordered) throws IOException {
		JsonParserCallback callback = null;
		// Ordered mode only swaps the callback; parsing is otherwise identical.
		if (ordered) {
			callback = new OrderedJsonParserCallback();
		} else {
			callback = new StandardJsonParserCallback();
		}
		return decode(reader, callback);
	}

	public static Object decode(Reader reader, JsonParserCallback callback) throws IOException {
		Reader inputReader = reader;
		// The reader is wrapped only when FINE logging is on, so its content can be written to the
		// log on failure. The cast in the catch block relies on this same level check.
		if(logger.isLoggable(Level.FINE)){
			LoggableReader lReader = new LoggableReader(inputReader);
			inputReader = lReader;
		}
		try {
			JsonLexer lexer = new JsonLexer(inputReader);

			TokenStreamSelector selector = new TokenStreamSelector();
			selector.push(lexer);

			JsonParser parser = new JsonParser(selector);

			//Turns on AST and creates it
			parser.exactlyOneValue();
			AST _at = parser.getAST();
			JsonTreeWalker walker = new JsonTreeWalker(callback);
			
			// Only the presence of this config entry matters. Its value is not read, and string
			// filtering stays off when it is absent.
			Object swc = GlobalContext.zget("/config/json/stringFilters", null);
			if(null != swc) {
				walker.setStringFilterRegistry(StringFilterRegistry.getInstance());
			}
			
			Object result = walker.parse(_at);
			// Must run after the whole tree is built, because "$jref" strings are resolved against
			// the complete result and may point anywhere in it.
			walker.fix(result);
			return result;
		}catch(Throwable e) {
			if(logger.isLoggable(Level.FINE)) {
				LoggableReader lReader = (LoggableReader) inputReader;
				LogHelper.log(logger,
						Level.FINE,
						CLASS_NAME,
						"decode",
						"Failed to decode input as JSON: " + lReader);
			}
			throw new JsonParserException(e, "Decoding " + inputReader);
		}
	}
	
	public static Object decode(URL url, boolean ordered) throws IOException, MalformedURLException {
		// The response body is read as UTF-8 by getReader, regardless of the connection's content
		// type.
		InputStream in = url.openConnection().getInputStream();
		try {
			return decode(in, ordered);
		} finally {
			in.close();
		}
	}
	
	public static Object decode(URL url, JsonParserCallback callback) throws IOException, MalformedURLException {
		InputStream in = url.openConnection().getInputStream();
		try {
			return decode(in, callback);
		} finally {
			in.close();
		}
	}
	
	public static <T> T toObject(Object jsonObj, Class<T> type) {
		return JsonToObject.toObject(jsonObj, type);
	}

	/**
	 * Encodes the object passed in to a JSON string.
	 * 
	 * @param objToEncode The Object to encode.
	 * @return JSON string.
	 * @throws IOException Thrown if anything does wrong during the encoding.
	 */
	public static String encode(Object objToEncode) throws IOException, IllegalArgumentException, IllegalAccessException, IntrospectionException, InvocationTargetException {
		StringWriter writer = new StringWriter();
		// Pretty printing follows the "/config/json/prettyPrint" setting, with compact output when
		// it is unset.
		encode(objToEncode, writer, GlobalContext.zget("/config/json/prettyPrint", Boolean.FALSE));
		return writer.toString();
	}
	
	public static String encode(Object objToEncode, boolean formatted) throws IOException, IllegalArgumentException, IllegalAccessException, IntrospectionException, InvocationTargetException {
		StringWriter writer = new StringWriter();
		encode(objToEncode, writer, formatted);
		return writer.toString();
	}

	/**
	 * Encode the input object into a JSON string and write it to the OutputStream 
	 * passed in.
	 * @param objToEncode  The Object to encode.
	 * @param os The OutputStream where the encoding will be written to.
	 * @throws IOException
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 * @throws IntrospectionException
	 * @throws InvocationTargetException
	 */
	public static void encode(Object objToEncode, OutputStream os) throws IOException, IllegalArgumentException, IllegalAccessException, IntrospectionException, InvocationTargetException {
		encode(objToEncode,os,GlobalContext.zget("/config/json/prettyPrint", Boolean.FALSE));
	}
	public static void encode(Object objToEncode, OutputStream os, boolean formatted) throws IOException, IllegalArgumentException, IllegalAccessException, IntrospectionException, InvocationTargetException {
		// Output is UTF-8. The writer is flushed but not closed, so the stream stays open for the
		// caller.
		encode(objToEncode, new OutputStreamWriter(os, UTF8Constants.UTF_8_CHARSET), formatted);
	}

	/**
	 * Encode the input object into a JSON string and write it to the Writer 
	 * passed in.  
	 * @param objToEncode  The Object to encode.
	 * @param writer The Writer where the encoding will be written to.
	 * @throws IOException
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 * @throws IntrospectionException
	 * @throws InvocationTargetException
	 */
	public static void encode(Object objToEncode, Writer writer) throws IOException, IllegalArgumentException, IllegalAccessException, IntrospectionException, InvocationTargetException {
		encode(objToEncode,writer,GlobalContext.zget("/config/json/prettyPrint", Boolean.FALSE));
	}
	public static void encode(Object objToEncode, Writer writer, boolean formatted) throws IOException, IllegalAccessException, IllegalArgumentException, IntrospectionException, InvocationTargetException {
		JsonEncoder encoder;
		if (!formatted) {
			encoder = new JsonEncoder(writer);
		} else {
			encoder = new JsonEncoderVerbose(writer);
		}
		encoder.encode(objToEncode);
		// Flush so that characters buffered in the writer, such as an OutputStreamWriter, reach
		// the target before returning.
		writer.flush();
	}

}
