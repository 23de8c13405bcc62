/*
 * Wraps a JSON decoding failure as an IOException, keeping the throwable as cause and its message
 * or a given one.
 */
package zero.json;

import java.io.IOException;

public class JsonParserException extends IOException {
	
	private static final long serialVersionUID = 8511414177208217782L;

	public JsonParserException(Throwable cause) {
		super(cause.getMessage());
		initCause(cause);
	}

	public JsonParserException(Throwable cause, String msg) {
		super(msg);
		initCause(cause);
	}

}
