/*
 * Turns a condition string into tokens for the conditions parser. nextToken looks at the next
 * character, and at the one after it for '!' and '=', then calls one rule method. Each rule
 * appends what it matches to the shared text buffer and builds a token through createToken.
 * Whitespace returns no token, so the loop reads on. A match operator switches the shared
 * TokenStreamSelector to its "value" stream, so setSelector must be called before any input with
 * such an operator is lexed.
 */
package zero.core.events.antlr;

import antlr.CharBuffer;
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
import antlr.TokenStreamSelector;

import java.io.Reader;
import java.util.Hashtable;

/**
 * Lexer for condition expressions: context keys (GCKey, starting with '/'), the operators
 * && || ! == != =~ !~ and parentheses; blanks are skipped. Each match operator pushes the "value"
 * stream of the selector, so the operand after it is read by ValueLexer from the same input.
 */
public class ConditionsLexer extends antlr.CharScanner implements ConditionsLexerTokenTypes, TokenStream
 {
	/**
	 * Set by setSelector; the match-operator rules push "value" on it without a null check.
	 */
	TokenStreamSelector _selector = null;

	public void setSelector(TokenStreamSelector selector) {
		_selector = selector;
	}

public ConditionsLexer(Reader in) {
	this(new CharBuffer(in));
}
public ConditionsLexer(InputBuffer ib) {
	this(new LexerSharedInputState(ib));
}
public ConditionsLexer(LexerSharedInputState state) {
	super(state);
	caseSensitiveLiterals = true;
	setCaseSensitive(true);
	// The literals table stays empty, so no word is turned into a keyword token.
	literals = new Hashtable();
}

public Token nextToken() throws TokenStreamException {
	tryAgain:
	for (;;) {
		_returnToken = null;
		resetText();
		try {   // for char stream error handling
			try {   // for lexical error handling
				char c = LA(1);
				switch ( c) {
				case '&':  mAnd(true); break;
				case '|':  mOr(true); break;
				case '(':  mLParen(true); break;
				case ')':  mRParen(true); break;
				case '/':  mGCKey(true); break;
				// A form feed is not in this list, so it reaches the default branch and throws
				// NoViableAltForCharException.
				case '\t': case '\n': case '\r': case ' ':
				{
					mWS(true);
					break;
				}
				// "!=" gives SelectorNotMatch, "!~" gives RegexNotMatch, and any other following
				// character, as in "!(", gives a plain Not.
				case '!':
				{
					if (LA(2)=='=') mSelectorNotMatch(true);
					else if (LA(2)=='~') mRegexNotMatch(true);
					else mNot(true);
					break;
				}
				case '=':
				{
					// A '=' not followed by '~' goes to mSelectorMatch, which requires "==", so a
					// lone '=' fails there with a mismatch error.
					if (LA(2)=='~') mRegexMatch(true);
					else mSelectorMatch(true);
					break;
				}
				default:
				{
					// Letters, digits and quotes cannot start a token here; operand values are
					// read only by the value stream after a match operator.
					if (c==EOF_CHAR) {
						uponEOF();
						_returnToken = makeToken(Token.EOF_TYPE);
					}
					else {
						throw new NoViableAltForCharException(c, getFilename(), getLine(), getColumn());
					}
				}
				}
				// Only mWS leaves _returnToken null, so blanks are skipped and the next token is
				// read.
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

	/** Makes the token of a rule from the text matched since _begin. */
	private void createToken(boolean _createToken, int _ttype, int _begin) {
		Token _token=null;
		// Sub-rules pass false, so their characters stay in the buffer and become part of the
		// caller's token text.
		if ( _createToken && _ttype!=Token.SKIP ) {
			_token = makeToken(_ttype);
			_token.setText(new String(text.getBuffer(), _begin, text.length()-_begin));
		}
		_returnToken = _token;
	}

	public final void mAnd(boolean _createToken) throws RecognitionException, CharStreamException, TokenStreamException {
		int _begin=text.length();
		match("&&");
		createToken(_createToken, And, _begin);
	}

	public final void mOr(boolean _createToken) throws RecognitionException, CharStreamException, TokenStreamException {
		int _begin=text.length();
		match("||");
		createToken(_createToken, Or, _begin);
	}

	public final void mNot(boolean _createToken) throws RecognitionException, CharStreamException, TokenStreamException {
		int _begin=text.length();
		match('!');
		createToken(_createToken, Not, _begin);
	}

	/** The operand after a match operator is read by the value lexer, which pops back here. */
	public final void mSelectorMatch(boolean _createToken) throws RecognitionException, CharStreamException, TokenStreamException {
		int _begin=text.length();
		match("==");
		// The push comes before the token is returned, so the parser's next token request through
		// the selector is served by the value stream.
		_selector.push("value");
		createToken(_createToken, SelectorMatch, _begin);
	}

	public final void mSelectorNotMatch(boolean _createToken) throws RecognitionException, CharStreamException, TokenStreamException {
		int _begin=text.length();
		match("!=");
		_selector.push("value");
		createToken(_createToken, SelectorNotMatch, _begin);
	}

	public final void mRegexMatch(boolean _createToken) throws RecognitionException, CharStreamException, TokenStreamException {
		int _begin=text.length();
		match("=~");
		_selector.push("value");
		createToken(_createToken, RegexMatch, _begin);
	}

	public final void mRegexNotMatch(boolean _createToken) throws RecognitionException, CharStreamException, TokenStreamException {
		int _begin=text.length();
		match("!~");
		_selector.push("value");
		createToken(_createToken, RegexNotMatch, _begin);
	}

	public final void mLParen(boolean _createToken) throws RecognitionException, CharStreamException, TokenStreamException {
		int _begin=text.length();
		match('(');
		createToken(_createToken, LParen, _begin);
	}

	public final void mRParen(boolean _createToken) throws RecognitionException, CharStreamException, TokenStreamException {
		int _begin=text.length();
		match(')');
		createToken(_createToken, RParen, _begin);
	}

	/**
	 * A context URI such as /event/task or /request/params/id#0: '/' followed by path elements
	 * and further '/', ended by a blank, a parenthesis or an operator character.
	 */
	public final void mGCKey(boolean _createToken) throws RecognitionException, CharStreamException, TokenStreamException {
		int _begin=text.length();
		match('/');
		// For "/request/params/id#0" the loop matches '/', "request", '/', "params", '/', then
		// "id#0", and stops at end of input; repeated slashes such as "//" are accepted.
		for (;;) {
			if (LA(1)=='/') {
				match('/');
			}
			else if (isPathChar(LA(1))) {
				mGCPathElement(false);
			}
			else {
				break;
			}
		}
		createToken(_createToken, GCKey, _begin);
	}

	protected final void mGCPathElement(boolean _createToken) throws RecognitionException, CharStreamException, TokenStreamException {
		int _begin=text.length();
		int _cnt=0;
		while (isPathChar(LA(1))) {
			consume();
			_cnt++;
		}
		if ( _cnt<1 ) {
			throw new NoViableAltForCharException(LA(1), getFilename(), getLine(), getColumn());
		}
		createToken(_createToken, GCPathElement, _begin);
	}

	private static boolean isPathChar(char c) {
		switch (c) {
		// Only these characters end a path element, so '#', '~', '.' and quotes stay inside the
		// key.
		case '/': case ' ': case '\t': case '\n': case '\r':
		case '(': case ')': case '=': case '!': case '&': case '|':
		case EOF_CHAR:
			return false;
		default:
			return true;
		}
	}

	public final void mWS(boolean _createToken) throws RecognitionException, CharStreamException, TokenStreamException {
		int _cnt=0;
		for (;;) {
			char c = LA(1);
			if (c=='\n') {
				match('\n');
				// Only '\n' advances the line count; '\r' is consumed on its own, so "\r\n" counts
				// as one line and a lone '\r' counts as none.
				newline();
			}
			else if (c==' ' || c=='\t' || c=='\r') {
				consume();
			}
			else {
				break;
			}
			_cnt++;
		}
		// nextToken calls this rule only on a blank, so the check fails only when another caller
		// starts it on some other character.
		if ( _cnt<1 ) {
			throw new NoViableAltForCharException(LA(1), getFilename(), getLine(), getColumn());
		}
		_returnToken = null;
	}
}
