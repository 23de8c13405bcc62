package zero.core.events.antlr;

import antlr.CharStreamException;
import antlr.CharStreamIOException;
import antlr.LexerSharedInputState;
import antlr.NoViableAltForCharException;
import antlr.RecognitionException;
import antlr.Token;
import antlr.TokenStream;
import antlr.TokenStreamException;
import antlr.TokenStreamIOException;
import antlr.TokenStreamRecognitionException;
import antlr.TokenStreamSelector;

import java.util.Hashtable;

/**
 * Reads the operand of a match operator as one Value token: everything up to the ')' that closes
 * the current group, or to the end of input. Blanks are kept (the parser trims the text) and
 * balanced parentheses inside the value, as in a regex group, belong to it (NValue). It then
 * pops the selector, so the ')' or EOF comes from ConditionsLexer again.
 */
public class ValueLexer extends antlr.CharScanner implements ValueLexerTokenTypes, TokenStream
 {
	TokenStreamSelector _selector = null;

	public void setSelector(TokenStreamSelector selector) {
		_selector = selector;
	}

/**
 * Built on the ConditionsLexer's shared input state, so both lexers read from one position in the
 * same text.
 */
public ValueLexer(LexerSharedInputState state) {
	super(state);
	caseSensitiveLiterals = true;
	setCaseSensitive(true);
	literals = new Hashtable();
}

public Token nextToken() throws TokenStreamException {
	_returnToken = null;
	resetText();
	try {   // for char stream error handling
		try {   // for lexical error handling
			// At end of input the EOF token is returned without popping the selector.
			if (LA(1)==EOF_CHAR) {
				uponEOF();
				_returnToken = makeToken(Token.EOF_TYPE);
			}
			else {
				mValue(true);
			}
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

	/** Makes the token of a rule from the text matched since _begin. */
	private void createToken(boolean _createToken, int _ttype, int _begin) {
		Token _token=null;
		if ( _createToken && _ttype!=Token.SKIP ) {
			_token = makeToken(_ttype);
			_token.setText(new String(text.getBuffer(), _begin, text.length()-_begin));
		}
		_returnToken = _token;
	}

	public final void mValue(boolean _createToken) throws RecognitionException, CharStreamException, TokenStreamException {
		int _begin=text.length();
		int _cnt=0;
		for (;;) {
			char c = LA(1);
			if (c=='(') {
				mNValue(false);
			}
			else if (c!=')' && c!=EOF_CHAR) {
				consume();
			}
			else {
				break;
			}
			_cnt++;
		}
		// An empty operand, as in "/a == )", is an error.
		if ( _cnt<1 ) {
			throw new NoViableAltForCharException(LA(1), getFilename(), getLine(), getColumn());
		}
		// Popped before the token is made, so the next read goes to ConditionsLexer: "/a =~ x(y)z)
		// && /b" gives Value " x(y)z", then ')' and And.
		_selector.pop();
		createToken(_createToken, Value, _begin);
	}

	/** A parenthesised part of a value, nesting allowed. */
	protected final void mNValue(boolean _createToken) throws RecognitionException, CharStreamException, TokenStreamException {
		int _begin=text.length();
		match('(');
		for (;;) {
			char c = LA(1);
			if (c=='(') {
				mNValue(false);
			}
			else if (c!=')' && c!=EOF_CHAR) {
				consume();
			}
			else {
				break;
			}
		}
		// A group left open at end of input, as in "/a == (x", fails here.
		match(')');
		createToken(_createToken, NValue, _begin);
	}
}
