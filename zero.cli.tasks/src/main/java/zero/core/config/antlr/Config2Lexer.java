package zero.core.config.antlr;

import antlr.ANTLRHashString;
import antlr.CharBuffer;
import antlr.CharStreamException;
import antlr.CharStreamIOException;
import antlr.InputBuffer;
import antlr.LexerSharedInputState;
import antlr.MismatchedCharException;
import antlr.NoViableAltForCharException;
import antlr.RecognitionException;
import antlr.Token;
import antlr.TokenStream;
import antlr.TokenStreamException;
import antlr.TokenStreamIOException;
import antlr.TokenStreamRecognitionException;

import java.io.Reader;
import java.util.Hashtable;

import zero.core.config.ConfigLoader;

/**
 * Lexer for the config language read by Config2Parser.
 * <pre>
 *   /config/name = "value"          GCPath, "=" and a String (the token text has no quotes)
 *   /config/list += [1, 2.5, true]  "+=", brackets, Number, DOUBLE, literals true false null
 *   name = {"key": null}            Variable (a name at the start of a statement)
 *   /config/x = ${name}             Reference: ${name} or ${/zone/path}, the text is the bare name
 *   @include "other.config" {...}   INCLUDE: empty text is required, "@include?" gives "?" (optional)
 *   # comment, // comment           to the end of the line, skipped like blanks
 * </pre>
 * A ${...} inside a String or a GCPath is replaced while lexing by the handler's
 * getReferenceValue, so the handler lives here and the parser takes it from the lexer.
 */
public class Config2Lexer extends antlr.CharScanner implements Config2LexerTokenTypes, TokenStream
 {
    /**
     * This must be set before lexing any String or GCPath that holds ${...}, because interpolate
     * calls it.
     */
    private ConfigLoader.Handler handler;

    public void setHandler(ConfigLoader.Handler handler) {
        this.handler=handler;
    }

    public ConfigLoader.Handler getHandler() {
        return handler;
    }

public Config2Lexer(Reader in) {
	this(new CharBuffer(in));
}
public Config2Lexer(InputBuffer ib) {
	this(new LexerSharedInputState(ib));
}
public Config2Lexer(LexerSharedInputState state) {
	super(state);
	// Literal matching is case sensitive, so "TRUE" stays a Variable.
	caseSensitiveLiterals = true;
	setCaseSensitive(true);
	literals = new Hashtable();
	// testLiteralsTable in mVariable uses this table to turn a Variable whose text is true, false
	// or null into its literal token.
	literals.put(new ANTLRHashString("true", this), Integer.valueOf(LITERAL_true));
	literals.put(new ANTLRHashString("false", this), Integer.valueOf(LITERAL_false));
	literals.put(new ANTLRHashString("null", this), Integer.valueOf(LITERAL_null));
}

public Token nextToken() throws TokenStreamException {
	tryAgain:
	for (;;) {
		_returnToken = null;
		// Each token's text starts at an empty buffer, which the _begin offsets in the rules rely
		// on.
		resetText();
		try {   // for char stream error handling
			try {   // for lexical error handling
				char c = LA(1);
				switch ( c) {
				case ',':  mCOMMA(true); break;
				case '{':  mLBRACE(true); break;
				case '}':  mRBRACE(true); break;
				case '[':  mLBRACKET(true); break;
				case ']':  mRBRACKET(true); break;
				case ':':  mCOLON(true); break;
				case '=':  mASSIGN(true); break;
				case '+':  mAPPEND(true); break;
				case '@':  mINCLUDE(true); break;
				case '$':  mReference(true); break;
				case '"':  mString(true); break;
				case '#':  mCOMMENT(true); break;
				case '/':
				{
					// A '/' followed by a second '/' is always a comment, so a path can never
					// start with "//".
					if (LA(2)=='/') mCOMMENT(true);
					else mGCPath(true);
					break;
				}
				case '\t': case '\n': case '\f': case '\r': case ' ':
				{
					mWS(true);
					break;
				}
				default:
				{
					// A '-' always starts a Number, so a lone '-' fails in mDigits.
					if (c=='-' || isDigit(c)) {
						mNumber(true);
					}
					else if (isVariableStart(c)) {
						mVariable(true);
					}
					else if (c==EOF_CHAR) {
						uponEOF();
						_returnToken = makeToken(Token.EOF_TYPE);
					}
					else {
						throw new NoViableAltForCharException(c, getFilename(), getLine(), getColumn());
					}
				}
				}
				// WS and COMMENT leave _returnToken null, so the loop scans again instead of
				// returning them.
				if ( _returnToken==null ) continue tryAgain; // found SKIP token
				return _returnToken;
			}
			catch (RecognitionException e) {
				throw new TokenStreamRecognitionException(e);
			}
		}
		catch (CharStreamException cse) {
			if ( cse instanceof CharStreamIOException ) {
				throw new TokenStreamIOException(((CharStreamIOException)cse).io);
			}
			else {
				throw new TokenStreamException(cse.getMessage());
			}
		}
	}
}

	private static boolean isDigit(char c) {
		return c>='0' && c<='9';
	}

	private static boolean isVariableStart(char c) {
		return (c>='a' && c<='z') || (c>='A' && c<='Z') || c=='_';
	}

	private static boolean isBlank(char c) {
		return c==' ' || c=='\t' || c=='\f' || c=='\r' || c=='\n';
	}

	/** Makes the token of a rule from the text matched since _begin. */
	private void createToken(boolean _createToken, int _ttype, int _begin) {
		Token _token=null;
		if ( _createToken && _ttype!=Token.SKIP ) {
			_token = makeToken(_ttype);
			// The text covers only what this rule matched since _begin, not what earlier rules
			// left in the shared buffer.
			_token.setText(new String(text.getBuffer(), _begin, text.length()-_begin));
		}
		_returnToken = _token;
	}

	public final void mCOMMA(boolean _createToken) throws RecognitionException, CharStreamException, TokenStreamException {
		int _begin=text.length();
		match(',');
		createToken(_createToken, COMMA, _begin);
	}

	public final void mLBRACE(boolean _createToken) throws RecognitionException, CharStreamException, TokenStreamException {
		int _begin=text.length();
		match('{');
		createToken(_createToken, LBRACE, _begin);
	}

	public final void mRBRACE(boolean _createToken) throws RecognitionException, CharStreamException, TokenStreamException {
		int _begin=text.length();
		match('}');
		createToken(_createToken, RBRACE, _begin);
	}

	public final void mLBRACKET(boolean _createToken) throws RecognitionException, CharStreamException, TokenStreamException {
		int _begin=text.length();
		match('[');
		createToken(_createToken, LBRACKET, _begin);
	}

	public final void mRBRACKET(boolean _createToken) throws RecognitionException, CharStreamException, TokenStreamException {
		int _begin=text.length();
		match(']');
		createToken(_createToken, RBRACKET, _begin);
	}

	public final void mCOLON(boolean _createToken) throws RecognitionException, CharStreamException, TokenStreamException {
		int _begin=text.length();
		match(':');
		createToken(_createToken, COLON, _begin);
	}

	public final void mASSIGN(boolean _createToken) throws RecognitionException, CharStreamException, TokenStreamException {
		int _begin=text.length();
		match('=');
		createToken(_createToken, ASSIGN, _begin);
	}

	public final void mAPPEND(boolean _createToken) throws RecognitionException, CharStreamException, TokenStreamException {
		int _begin=text.length();
		// A '+' without '=' at the top level fails here.
		match("+=");
		createToken(_createToken, APPEND, _begin);
	}

	/**
	 * "@include" keeps no text, which the parser reads as a required include; "@include?" keeps
	 * the "?", so its text is non-empty and a missing file is skipped.
	 */
	public final void mINCLUDE(boolean _createToken) throws RecognitionException, CharStreamException, TokenStreamException {
		int _begin=text.length();
		match("@include");
		// The "@include" characters are dropped, so only an optional "?" stays in the text.
		text.setLength(_begin);
		if (LA(1)=='?') {
			match('?');
		}
		createToken(_createToken, INCLUDE, _begin);
	}

	/**
	 * A context path: '/' and the path elements up to a blank, '=', "+=" or a delimiter of the
	 * value syntax.
	 */
	public final void mGCPath(boolean _createToken) throws RecognitionException, CharStreamException, TokenStreamException {
		int _begin=text.length();
		match('/');
		mGCPathElements(false);
		createToken(_createToken, GCPath, _begin);
	}

	/** The rest of a path: '/' and '#' included, any ${...} replaced by its value. */
	protected final void mGCPathElements(boolean _createToken) throws RecognitionException, CharStreamException, TokenStreamException {
		int _begin=text.length();
		for (;;) {
			char c = LA(1);
			// A ${...} inside a path is expanded in place: "/a/${x}/b" with x giving "y" yields
			// "/a/y/b".
			if (c=='$' && LA(2)=='{') {
				interpolate();
			}
			else if (c=='+' && LA(2)=='=') {
				// "+=" ends a path even with no blank before it. A '+' on its own stays in the
				// path, as do '#' and ':'.
				break;
			}
			else if (isBlank(c) || c==EOF_CHAR || c=='=' || c=='"' || c==',' || c=='{' || c=='}'
					 || c=='[' || c==']') {
				break;
			}
			else {
				consume();
			}
		}
		createToken(_createToken, GCPathElements, _begin);
	}

	/**
	 * ${name} or ${/zone/path}; the token text is the bare name between the braces.
	 */
	public final void mReference(boolean _createToken) throws RecognitionException, CharStreamException, TokenStreamException {
		int _begin=text.length();
		match("${");
		text.setLength(_begin);
		int _cnt=0;
		for (;;) {
			char c = LA(1);
			// A name ends at '}', a quote, a blank or EOF. "${}" throws here, and a name with no
			// closing '}' fails at the match below.
			if (c=='}' || c=='"' || c==EOF_CHAR || isBlank(c)) break;
			consume();
			_cnt++;
		}
		if ( _cnt<1 ) {
			throw new NoViableAltForCharException(LA(1), getFilename(), getLine(), getColumn());
		}
		int _saveIndex=text.length();
		match('}');
		text.setLength(_saveIndex);
		createToken(_createToken, Reference, _begin);
	}

	/**
	 * Replaces a ${...} inside a String or GCPath with the handler's value for it; the reference
	 * token carries its own line and column for error messages.
	 */
	private void interpolate() throws RecognitionException, CharStreamException, TokenStreamException {
		int _saveIndex=text.length();
		// The position is taken before the reference is consumed, so errors from the handler point
		// at the '$'.
		int line=getLine(), column=getColumn();
		mReference(true);
		Token r=_returnToken;
		r.setLine(line);
		r.setColumn(column);
		// The reference name is cut from the text and the value is appended. The value is not
		// lexed again, so a ${ inside it stays literal.
		text.setLength(_saveIndex);
		text.append(handler.getReferenceValue(r));
	}

	/**
	 * An integer is a Number; with a fraction or an exponent the type becomes DOUBLE.
	 */
	public final void mNumber(boolean _createToken) throws RecognitionException, CharStreamException, TokenStreamException {
		int _ttype=Number;
		int _begin=text.length();
		// For example, "-7" is a Number and "1.5e-3" is a DOUBLE. "1." fails, because a digit must
		// follow the '.'.
		if (LA(1)=='-') {
			match('-');
		}
		mDigits();
		if (LA(1)=='.') {
			match('.');
			mDigits();
			_ttype=DOUBLE;
		}
		if (LA(1)=='e' || LA(1)=='E') {
			mExponent(false);
			_ttype=DOUBLE;
		}
		createToken(_createToken, _ttype, _begin);
	}

	private void mDigits() throws RecognitionException, CharStreamException, TokenStreamException {
		mDigit(false);
		while (isDigit(LA(1))) {
			mDigit(false);
		}
	}

	protected final void mExponent(boolean _createToken) throws RecognitionException, CharStreamException, TokenStreamException {
		int _begin=text.length();
		if (LA(1)=='e') match('e');
		else match('E');
		if (LA(1)=='+') match('+');
		else if (LA(1)=='-') match('-');
		mDigits();
		createToken(_createToken, Exponent, _begin);
	}

	protected final void mDigit(boolean _createToken) throws RecognitionException, CharStreamException, TokenStreamException {
		int _begin=text.length();
		matchRange('0','9');
		createToken(_createToken, Digit, _begin);
	}

	/**
	 * A double-quoted string on one line. The token text is the content without the quotes, with
	 * escapes decoded and any ${...} replaced by its value.
	 */
	public final void mString(boolean _createToken) throws RecognitionException, CharStreamException, TokenStreamException {
		int _begin=text.length();
		int _saveIndex=text.length();
		match('"');
		// The opening quote is dropped, so the text holds only the content.
		text.setLength(_saveIndex);
		for (;;) {
			char c = LA(1);
			if (c=='\\') {
				mEscapeSequence(false);
			}
			else if (c=='$' && LA(2)=='{') {
				interpolate();
			}
			else if (c=='"' || c=='\n' || c=='\r' || c==EOF_CHAR) {
				break;
			}
			else {
				consume();
			}
		}
		_saveIndex=text.length();
		match('"');
		text.setLength(_saveIndex);
		createToken(_createToken, String, _begin);
	}

	/** \b \t \n \f \r \" \' \\ \/ \$ and unicode escapes; the text keeps the decoded char. */
	protected final void mEscapeSequence(boolean _createToken) throws RecognitionException, CharStreamException, TokenStreamException {
		int _begin=text.length();
		match('\\');
		char decoded;
		switch ( LA(1)) {
		case 'b':  decoded='\b'; break;
		case 't':  decoded='\t'; break;
		case 'n':  decoded='\n'; break;
		case 'f':  decoded='\f'; break;
		case 'r':  decoded='\r'; break;
		case '"':  decoded='"'; break;
		case '\'': decoded='\''; break;
		case '\\': decoded='\\'; break;
		case '/':  decoded='/'; break;
		case '$':  decoded='$'; break;
		case 'u':
		{
			mUnicodeEscape(false);
			decoded=(char)Integer.parseInt(new String(text.getBuffer(), text.length()-4, 4), 16);
			text.setLength(_begin);
			text.append(decoded);
			createToken(_createToken, EscapeSequence, _begin);
			return;
		}
		default:
		{
			throw new NoViableAltForCharException(LA(1), getFilename(), getLine(), getColumn());
		}
		}
		// This consumes the escape letter. The backslash and letter are then replaced by the
		// decoded char.
		consume();
		text.setLength(_begin);
		text.append(decoded);
		createToken(_createToken, EscapeSequence, _begin);
	}

	protected final void mUnicodeEscape(boolean _createToken) throws RecognitionException, CharStreamException, TokenStreamException {
		int _begin=text.length();
		match('u');
		mHexDigit(false);
		mHexDigit(false);
		mHexDigit(false);
		mHexDigit(false);
		createToken(_createToken, UnicodeEscape, _begin);
	}

	protected final void mHexDigit(boolean _createToken) throws RecognitionException, CharStreamException, TokenStreamException {
		int _begin=text.length();
		char c = LA(1);
		if (c>='0' && c<='9') matchRange('0','9');
		else if (c>='a' && c<='f') matchRange('a','f');
		else if (c>='A' && c<='F') matchRange('A','F');
		else throw new NoViableAltForCharException(c, getFilename(), getLine(), getColumn());
		createToken(_createToken, HexDigit, _begin);
	}

	/**
	 * A name: letters, digits, '_' and '.', not starting with a digit. true, false and null come
	 * back as their literal tokens.
	 */
	public final void mVariable(boolean _createToken) throws RecognitionException, CharStreamException, TokenStreamException {
		int _begin=text.length();
		// nextToken has already checked this first char with isVariableStart. Later chars may
		// include digits and '.', as in "a.b2".
		consume();
		for (;;) {
			char c = LA(1);
			if (isVariableStart(c) || isDigit(c) || c=='.') consume();
			else break;
		}
		int _ttype = testLiteralsTable(Variable);
		createToken(_createToken, _ttype, _begin);
	}

	public final void mWS(boolean _createToken) throws RecognitionException, CharStreamException, TokenStreamException {
		int _cnt=0;
		for (;;) {
			char c = LA(1);
			if (c=='\n') {
				match('\n');
				newline();
			}
			else if (c=='\r') {
				match('\r');
				// "\r\n" counts as a single line for line numbers.
				if (LA(1)=='\n') match('\n');
				newline();
			}
			else if (c==' ' || c=='\t' || c=='\f') {
				consume();
			}
			else {
				break;
			}
			_cnt++;
		}
		if ( _cnt<1 ) {
			throw new NoViableAltForCharException(LA(1), getFilename(), getLine(), getColumn());
		}
		_returnToken = null;
	}

	/** '#' or '//' to the end of the line. */
	public final void mCOMMENT(boolean _createToken) throws RecognitionException, CharStreamException, TokenStreamException {
		if (LA(1)=='#') match('#');
		else match("//");
		for (;;) {
			char c = LA(1);
			// The comment stops before the line break, which mWS then consumes and counts.
			if (c=='\n' || c=='\r' || c==EOF_CHAR) break;
			consume();
		}
		_returnToken = null;
	}
}
