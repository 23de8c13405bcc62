/*
 * nextToken reads one character of lookahead and dispatches to one rule method per token type.
 * Each rule appends the characters it matches to the shared text buffer, starting at its _begin
 * offset. When asked to create a token, the rule sets _returnToken to a token holding that slice.
 * Helper rules (mEscapes, mHexDigit, mDigit) are called with false, so they only add to their
 * caller's text. Rules can drop or rewrite characters by truncating the buffer with setLength.
 * nextToken loops whenever a rule ends with no token.
 */
package zero.json.antlr;

import java.io.Reader;
import java.util.Hashtable;

import antlr.CharBuffer;
import antlr.CharScanner;
import antlr.CharStreamException;
import antlr.CharStreamIOException;
import antlr.InputBuffer;
import antlr.LexerSharedInputState;
import antlr.NoViableAltForCharException;
import antlr.RecognitionException;
import antlr.Token;
import antlr.TokenStream;
import antlr.TokenStreamException;
import antlr.TokenStreamIOException;
import antlr.TokenStreamRecognitionException;

/**
 * Lexer of the JSON grammar. String tokens carry the decoded value (quotes removed, escapes
 * replaced), Number tokens the whole literal including sign, fraction and exponent. White space is
 * skipped. Any character that starts no token, and any malformed token, ends lexing with a
 * TokenStreamRecognitionException.
 */
public class JsonLexer extends CharScanner implements JsonLexerTokenTypes, TokenStream
 {
/**
 * The Reader is wrapped in an ANTLR CharBuffer, and the chain ends in the shared-state constructor
 * below.
 */
public JsonLexer(Reader in) {
	this(new CharBuffer(in));
}
public JsonLexer(InputBuffer ib) {
	this(new LexerSharedInputState(ib));
}
/**
 * The literals table stays empty, so true, false and null come from their own rules. Case
 * sensitivity means "True" starts no token: 'T' reaches the default branch and throws.
 */
public JsonLexer(LexerSharedInputState state) {
	super(state);
	caseSensitiveLiterals = true;
	setCaseSensitive(true);
	literals = new Hashtable();
}

public Token nextToken() throws TokenStreamException {
	Token theRetToken=null;
tryAgain:
	for (;;) {
		Token _token = null;
		int _ttype = Token.INVALID_TYPE;
		// Clears the buffer, so every top-level rule starts with _begin at 0.
		resetText();
		try {   // for char stream error handling
			try {   // for lexical error handling
				switch ( LA(1)) {
				case '{':
				{
					mLCURLY(true);
					theRetToken=_returnToken;
					break;
				}
				case '}':
				{
					mRCURLY(true);
					theRetToken=_returnToken;
					break;
				}
				case '[':
				{
					mLBRACKET(true);
					theRetToken=_returnToken;
					break;
				}
				case ']':
				{
					mRBRACKET(true);
					theRetToken=_returnToken;
					break;
				}
				case ',':
				{
					mCOMMA(true);
					theRetToken=_returnToken;
					break;
				}
				case ':':
				{
					mCOLON(true);
					theRetToken=_returnToken;
					break;
				}
				case '"':
				{
					mString(true);
					theRetToken=_returnToken;
					break;
				}
				// Only '-' and a digit start a number. "+1" and ".5" fall to the default branch
				// and throw.
				case '-':  case '0':  case '1':  case '2':
				case '3':  case '4':  case '5':  case '6':
				case '7':  case '8':  case '9':
				{
					mNumber(true);
					theRetToken=_returnToken;
					break;
				}
				// Seeing 't' commits to "true" with no backtracking. "tru" followed by any other
				// character fails inside match("true").
				case 't':
				{
					mTrue(true);
					theRetToken=_returnToken;
					break;
				}
				case 'f':
				{
					mFalse(true);
					theRetToken=_returnToken;
					break;
				}
				case 'n':
				{
					mNull(true);
					theRetToken=_returnToken;
					break;
				}
				case '\t':  case '\n':  case '\r':  case ' ':
				{
					mWS(true);
					theRetToken=_returnToken;
					break;
				}
				default:
				{
					// Only the end of input yields the EOF token; any other character no case
					// covers is a lexical error.
					if (LA(1)==EOF_CHAR) {uponEOF(); _returnToken = makeToken(Token.EOF_TYPE);}
				else {throw new NoViableAltForCharException(LA(1), getFilename(), getLine(), getColumn());}
				}
				}
				// Only mWS leaves _returnToken null, because its type is SKIP. The loop then lexes
				// the token after the blanks.
				if ( _returnToken==null ) continue tryAgain; // found SKIP token
				_ttype = _returnToken.getType();
				_returnToken.setType(_ttype);
				return _returnToken;
			}
			catch (RecognitionException e) {
				// No recovery: the error ends the token stream.
				throw new TokenStreamRecognitionException(e);
			}
		}
		catch (CharStreamException cse) {
			// I/O failures of the underlying reader keep their IOException; other char stream
			// errors keep only their message.
			if ( cse instanceof CharStreamIOException ) {
				throw new TokenStreamIOException(((CharStreamIOException)cse).io);
			}
			else {
				throw new TokenStreamException(cse.getMessage());
			}
		}
	}
}

	/**
	 * This and the five rules after it match one fixed character, and the token text is that
	 * character.
	 */
	public final void mLCURLY(boolean _createToken) throws RecognitionException, CharStreamException, TokenStreamException {
		int _ttype; Token _token=null; int _begin=text.length();
		_ttype = LCURLY;
		
		match('{');
		if ( _createToken && _token==null && _ttype!=Token.SKIP ) {
			_token = makeToken(_ttype);
			_token.setText(new String(text.getBuffer(), _begin, text.length()-_begin));
		}
		_returnToken = _token;
	}
	
	public final void mRCURLY(boolean _createToken) throws RecognitionException, CharStreamException, TokenStreamException {
		int _ttype; Token _token=null; int _begin=text.length();
		_ttype = RCURLY;
		
		match('}');
		if ( _createToken && _token==null && _ttype!=Token.SKIP ) {
			_token = makeToken(_ttype);
			_token.setText(new String(text.getBuffer(), _begin, text.length()-_begin));
		}
		_returnToken = _token;
	}
	
	public final void mLBRACKET(boolean _createToken) throws RecognitionException, CharStreamException, TokenStreamException {
		int _ttype; Token _token=null; int _begin=text.length();
		_ttype = LBRACKET;
		
		match('[');
		if ( _createToken && _token==null && _ttype!=Token.SKIP ) {
			_token = makeToken(_ttype);
			_token.setText(new String(text.getBuffer(), _begin, text.length()-_begin));
		}
		_returnToken = _token;
	}
	
	public final void mRBRACKET(boolean _createToken) throws RecognitionException, CharStreamException, TokenStreamException {
		int _ttype; Token _token=null; int _begin=text.length();
		_ttype = RBRACKET;
		
		match(']');
		if ( _createToken && _token==null && _ttype!=Token.SKIP ) {
			_token = makeToken(_ttype);
			_token.setText(new String(text.getBuffer(), _begin, text.length()-_begin));
		}
		_returnToken = _token;
	}
	
	public final void mCOMMA(boolean _createToken) throws RecognitionException, CharStreamException, TokenStreamException {
		int _ttype; Token _token=null; int _begin=text.length();
		_ttype = COMMA;
		
		match(',');
		if ( _createToken && _token==null && _ttype!=Token.SKIP ) {
			_token = makeToken(_ttype);
			_token.setText(new String(text.getBuffer(), _begin, text.length()-_begin));
		}
		_returnToken = _token;
	}
	
	public final void mCOLON(boolean _createToken) throws RecognitionException, CharStreamException, TokenStreamException {
		int _ttype; Token _token=null; int _begin=text.length();
		_ttype = COLON;
		
		match(':');
		if ( _createToken && _token==null && _ttype!=Token.SKIP ) {
			_token = makeToken(_ttype);
			_token.setText(new String(text.getBuffer(), _begin, text.length()-_begin));
		}
		_returnToken = _token;
	}
	
	/**
	 * '"'! ( Escapes | ~('"'|'\\') )* '"'!
	 * The token text is the string value: the quotes are dropped and each escape is replaced by
	 * the character it stands for. Input ending inside the string is an error.
	 */
	public final void mString(boolean _createToken) throws RecognitionException, CharStreamException, TokenStreamException {
		int _ttype; Token _token=null; int _begin=text.length();
		_ttype = String;
		int _saveIndex;
		
		// Matching the quote and then cutting the buffer back drops the quote from the text, which
		// is what the ! in the grammar means.
		_saveIndex=text.length();
		match('"');
		text.setLength(_saveIndex);
		{
		_loop4:
		do {
			// A backslash goes to mEscapes; any other character except the quote is kept as is.
			// Raw line breaks are kept in the value, and they do not advance the line count
			// because this loop never calls newline().
			if ((LA(1)=='\\')) {
				mEscapes(false);
			}
			else if ((LA(1)!='"') && (LA(1)!=EOF_CHAR)) {
				matchNot('"');
			}
			else {
				break _loop4;
			}
			
		} while (true);
		}
		// The closing quote is dropped the same way as the opening one.
		_saveIndex=text.length();
		match('"');
		text.setLength(_saveIndex);
		if ( _createToken && _token==null && _ttype!=Token.SKIP ) {
			_token = makeToken(_ttype);
			// For the input "a\tb" the text is a, a TAB and b: 3 characters starting at _begin 0.
			_token.setText(new String(text.getBuffer(), _begin, text.length()-_begin));
		}
		_returnToken = _token;
	}
	
	/**
	 * '\\'! ( '"' | '\\' | '/' | 'b' | 'f' | 'n' | 'r' | 't' | 'u' HexDigit HexDigit HexDigit HexDigit )
	 * with the text set to the character the escape stands for.
	 */
	protected final void mEscapes(boolean _createToken) throws RecognitionException, CharStreamException, TokenStreamException {
		int _ttype; Token _token=null; int _begin=text.length();
		_ttype = Escapes;
		int _saveIndex;
		
		// With the backslash dropped, _begin is where the decoded character will go.
		_saveIndex=text.length();
		match('\\');
		text.setLength(_saveIndex);
		{
		switch ( LA(1)) {
		// For a quote, a backslash or a slash, the matched character itself is the value, so the
		// text is left alone.
		case '"':
		{
			match('"');
			break;
		}
		case '\\':
		{
			match('\\');
			break;
		}
		case '/':
		{
			match('/');
			break;
		}
		case 'b':
		{
			match('b');
			// Replaces the letter just matched with the control character it names; this and the
			// next four cases work the same way.
			text.setLength(_begin); text.append("\b");
			break;
		}
		case 'f':
		{
			match('f');
			text.setLength(_begin); text.append("\f");
			break;
		}
		case 'n':
		{
			match('n');
			text.setLength(_begin); text.append("\n");
			break;
		}
		case 'r':
		{
			match('r');
			text.setLength(_begin); text.append("\r");
			break;
		}
		case 't':
		{
			match('t');
			text.setLength(_begin); text.append("\t");
			break;
		}
		case 'u':
		{
			match('u');
			mHexDigit(false);
			mHexDigit(false);
			mHexDigit(false);
			mHexDigit(false);
			
			// The four hex digits follow the 'u' in the text; they are replaced by the character.
			char c = (char) Integer.parseInt(new String(text.getBuffer(), _begin + 1, 4), 16);
			// For the escape with digits 0041, the buffer from _begin holds u0041. parseInt of
			// "0041" in base 16 gives 65, and the truncation leaves the single character A in
			// place of the five.
			text.setLength(_begin); text.append(c);
			
			break;
		}
		default:
		{
			// Any other escaped character, for example a backslash followed by x or by a single
			// quote, ends lexing.
			throw new NoViableAltForCharException(LA(1), getFilename(), getLine(), getColumn());
		}
		}
		}
		if ( _createToken && _token==null && _ttype!=Token.SKIP ) {
			_token = makeToken(_ttype);
			_token.setText(new String(text.getBuffer(), _begin, text.length()-_begin));
		}
		_returnToken = _token;
	}
	
	protected final void mHexDigit(boolean _createToken) throws RecognitionException, CharStreamException, TokenStreamException {
		int _ttype; Token _token=null; int _begin=text.length();
		_ttype = HexDigit;
		
		// Hex digits are accepted in either case.
		switch ( LA(1)) {
		case '0':  case '1':  case '2':  case '3':
		case '4':  case '5':  case '6':  case '7':
		case '8':  case '9':
		{
			matchRange('0','9');
			break;
		}
		case 'a':  case 'b':  case 'c':  case 'd':
		case 'e':  case 'f':
		{
			matchRange('a','f');
			break;
		}
		case 'A':  case 'B':  case 'C':  case 'D':
		case 'E':  case 'F':
		{
			matchRange('A','F');
			break;
		}
		default:
		{
			throw new NoViableAltForCharException(LA(1), getFilename(), getLine(), getColumn());
		}
		}
		if ( _createToken && _token==null && _ttype!=Token.SKIP ) {
			_token = makeToken(_ttype);
			_token.setText(new String(text.getBuffer(), _begin, text.length()-_begin));
		}
		_returnToken = _token;
	}
	
	/**
	 * ('-')? ( '0' | '1'..'9' (Digit)* ) ( '.' (Digit)+ )? ( ('e'|'E') ('+'|'-')? (Digit)+ )?
	 */
	public final void mNumber(boolean _createToken) throws RecognitionException, CharStreamException, TokenStreamException {
		int _ttype; Token _token=null; int _begin=text.length();
		_ttype = Number;
		
		{
		if ((LA(1)=='-')) {
			match('-');
		}
		}
		{
		switch ( LA(1)) {
		// A leading 0 ends the integer part. "012" therefore lexes as Number "0" followed by
		// Number "12", leaving the parser to reject them. A lone "-" reaches the default branch
		// and throws.
		case '0':
		{
			match('0');
			break;
		}
		case '1':  case '2':  case '3':  case '4':
		case '5':  case '6':  case '7':  case '8':
		case '9':
		{
			matchRange('1','9');
			{
			_loop14:
			do {
				if (((LA(1) >= '0' && LA(1) <= '9'))) {
					mDigit(false);
				}
				else {
					break _loop14;
				}
				
			} while (true);
			}
			break;
		}
		default:
		{
			throw new NoViableAltForCharException(LA(1), getFilename(), getLine(), getColumn());
		}
		}
		}
		{
		// A fraction needs at least one digit; _cnt18 counts the digits, so "1." followed by a
		// non-digit throws.
		if ((LA(1)=='.')) {
			match('.');
			{
			int _cnt18=0;
			_loop18:
			do {
				if (((LA(1) >= '0' && LA(1) <= '9'))) {
					mDigit(false);
				}
				else {
					if ( _cnt18>=1 ) { break _loop18; } else {throw new NoViableAltForCharException(LA(1), getFilename(), getLine(), getColumn());}
				}
				
				_cnt18++;
			} while (true);
			}
		}
		}
		{
		// The exponent takes an optional sign and at least one digit, counted by _cnt23. "1E-5" is
		// accepted; "1e" or "1e+" throws.
		if ((LA(1)=='E'||LA(1)=='e')) {
			{
			switch ( LA(1)) {
			case 'e':
			{
				match('e');
				break;
			}
			case 'E':
			{
				match('E');
				break;
			}
			default:
			{
				throw new NoViableAltForCharException(LA(1), getFilename(), getLine(), getColumn());
			}
			}
			}
			{
			switch ( LA(1)) {
			case '+':
			{
				match('+');
				break;
			}
			case '-':
			{
				match('-');
				break;
			}
			default:
			{
				break;
			}
			}
			}
			{
			int _cnt23=0;
			_loop23:
			do {
				if (((LA(1) >= '0' && LA(1) <= '9'))) {
					mDigit(false);
				}
				else {
					if ( _cnt23>=1 ) { break _loop23; } else {throw new NoViableAltForCharException(LA(1), getFilename(), getLine(), getColumn());}
				}
				
				_cnt23++;
			} while (true);
			}
		}
		}
		if ( _createToken && _token==null && _ttype!=Token.SKIP ) {
			_token = makeToken(_ttype);
			_token.setText(new String(text.getBuffer(), _begin, text.length()-_begin));
		}
		_returnToken = _token;
	}
	
	protected final void mDigit(boolean _createToken) throws RecognitionException, CharStreamException, TokenStreamException {
		int _ttype; Token _token=null; int _begin=text.length();
		_ttype = Digit;
		
		matchRange('0','9');
		if ( _createToken && _token==null && _ttype!=Token.SKIP ) {
			_token = makeToken(_ttype);
			_token.setText(new String(text.getBuffer(), _begin, text.length()-_begin));
		}
		_returnToken = _token;
	}
	
	public final void mTrue(boolean _createToken) throws RecognitionException, CharStreamException, TokenStreamException {
		int _ttype; Token _token=null; int _begin=text.length();
		_ttype = True;
		
		// match(String) fails at the first character that differs, so "nul" or "fals" at the end
		// of input is an error.
		match("true");
		if ( _createToken && _token==null && _ttype!=Token.SKIP ) {
			_token = makeToken(_ttype);
			_token.setText(new String(text.getBuffer(), _begin, text.length()-_begin));
		}
		_returnToken = _token;
	}
	
	public final void mFalse(boolean _createToken) throws RecognitionException, CharStreamException, TokenStreamException {
		int _ttype; Token _token=null; int _begin=text.length();
		_ttype = False;
		
		match("false");
		if ( _createToken && _token==null && _ttype!=Token.SKIP ) {
			_token = makeToken(_ttype);
			_token.setText(new String(text.getBuffer(), _begin, text.length()-_begin));
		}
		_returnToken = _token;
	}
	
	public final void mNull(boolean _createToken) throws RecognitionException, CharStreamException, TokenStreamException {
		int _ttype; Token _token=null; int _begin=text.length();
		_ttype = Null;
		
		match("null");
		if ( _createToken && _token==null && _ttype!=Token.SKIP ) {
			_token = makeToken(_ttype);
			_token.setText(new String(text.getBuffer(), _begin, text.length()-_begin));
		}
		_returnToken = _token;
	}
	
	/**
	 * ( ' ' | '\t' | '\n' | '\r' ('\n')? )+ , skipped; line ends advance the line count.
	 */
	public final void mWS(boolean _createToken) throws RecognitionException, CharStreamException, TokenStreamException {
		int _ttype; Token _token=null; int _begin=text.length();
		_ttype = WS;
		
		{
		int _cnt31=0;
		_loop31:
		do {
			switch ( LA(1)) {
			case ' ':
			{
				match(' ');
				break;
			}
			case '\t':
			{
				match('\t');
				break;
			}
			case '\n':
			{
				match('\n');
				newline();
				break;
			}
			// A '\r' and a following '\n' count as one line end, so CRLF advances the line count
			// once. A lone '\r' also counts as one.
			case '\r':
			{
				match('\r');
				{
				if ((LA(1)=='\n')) {
					match('\n');
				}
				}
				newline();
				break;
			}
			default:
			{
				// At least one blank is required. Reached through nextToken this cannot fail,
				// since mWS is only entered on a blank.
				if ( _cnt31>=1 ) { break _loop31; } else {throw new NoViableAltForCharException(LA(1), getFilename(), getLine(), getColumn());}
			}
			}
			_cnt31++;
		} while (true);
		}
		// The type is set to SKIP only after the blanks are matched, so the check below creates no
		// token and _returnToken stays null.
		_ttype = Token.SKIP;
		if ( _createToken && _token==null && _ttype!=Token.SKIP ) {
			_token = makeToken(_ttype);
			_token.setText(new String(text.getBuffer(), _begin, text.length()-_begin));
		}
		_returnToken = _token;
	}
	
	
}
