/*
 * Parses a config file by recursive descent with one token of lookahead. A file is a sequence of
 * includes, context-path assignments or appends, and variable assignments, ending at EOF. Each
 * rule matches its tokens and passes the results to the handler, which decides what is built and
 * stored. Values nest recursively through value, object and array. Only the lexer constructor sets
 * the handler.
 */
package zero.core.config.antlr;

import antlr.LLkParser;
import antlr.NoViableAltException;
import antlr.ParserSharedInputState;
import antlr.RecognitionException;
import antlr.Token;
import antlr.TokenBuffer;
import antlr.TokenStream;
import antlr.TokenStreamException;

import java.util.List;
import java.util.Map;

import zero.core.config.ConfigLoader;

public class Config2Parser extends LLkParser implements Config2LexerTokenTypes
 {
    /**
     * Receives every parsed statement and value, and supplies the containers the parser fills.
     */
    private ConfigLoader.Handler handler;
    
    public Config2Parser(Config2Lexer lexer) {
        this((TokenStream)lexer);
        // Takes the handler from the lexer so that the lexer and parser share one handler.
        handler=lexer.getHandler();
    }
    
    
protected Config2Parser(TokenBuffer tokenBuf, int k) {
  super(tokenBuf,k);
  // Used by the antlr base class to print readable token names in error messages.
  tokenNames = _tokenNames;
}

public Config2Parser(TokenBuffer tokenBuf) {
  this(tokenBuf,1);
}

protected Config2Parser(TokenStream lexer, int k) {
  super(lexer,k);
  tokenNames = _tokenNames;
}

public Config2Parser(TokenStream lexer) {
  this(lexer,1);
}

public Config2Parser(ParserSharedInputState state) {
  super(state,1);
  tokenNames = _tokenNames;
}

	/**
	 * Loops while the next token can start a statement. On any other token it leaves the loop, and
	 * match(EOF) then reports that token as an error.
	 */
	public final void config() throws RecognitionException, TokenStreamException {
		
		
		try {      // for error handling
			{
			_loop3:
			do {
				switch ( LA(1)) {
				case INCLUDE:
				{
					include();
					break;
				}
				case GCPath:
				case Reference:
				{
					gcop();
					break;
				}
				case Variable:
				{
					varset();
					break;
				}
				default:
				{
					break _loop3;
				}
				}
			} while (true);
			}
			match(Token.EOF_TYPE);
		}
		catch (RecognitionException ex) {
			throw ex;
		}
	}
	
	/**
	 * The left side is either a literal GCPath, whose text is the key, or a Reference, whose
	 * resolved value is the key. = calls gcSet and += calls gcAppend. Example: "/a/b = 1" calls
	 * gcSet(token, "/a/b", 1L).
	 */
	public final void gcop() throws RecognitionException, TokenStreamException {
		
		Token  r = null;
		Token  g = null;
		Token  assign = null;
		
		try {      // for error handling
			switch ( LA(1)) {
			case GCPath:
			{
				g = LT(1);
				match(GCPath);
				break;
			}
			case Reference:
			{
				r = LT(1);
				match(Reference);
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			switch ( LA(1)) {
			case APPEND:
			{
				match(APPEND);
				break;
			}
			case ASSIGN:
			{
				assign = LT(1);
				match(ASSIGN);
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			// The right-hand value is parsed before the key is resolved, so errors in the value
			// are reported first.
			Object v = value();
			
			Token token;
			String key;
			
			if(r!=null) { token=r; key=handler.getReferenceValue(r); }
			else        { token=g; key=g.getText(); }
			
			if(assign!=null) handler.gcSet(token, key, v);
			else handler.gcAppend(token, key, v);
			
		}
		catch (RecognitionException ex) {
			throw ex;
		}
	}
	
	public final void varset() throws RecognitionException, TokenStreamException {
		
		Token  var = null;
		
		
		try {      // for error handling
			var = LT(1);
			match(Variable);
			match(ASSIGN);
			Object v = value();
			
			handler.variableSet(var, v);
			
		}
		catch (RecognitionException ex) {
			throw ex;
		}
	}
	
	/**
	 * After the file-name String, the next token must be either an object (the include's
	 * variables) or the start of the next statement or EOF. optional is true when the INCLUDE
	 * token's text is non-empty.
	 */
	public final void include() throws RecognitionException, TokenStreamException {
		
		Token  i = null;
		Token  s = null;
		Object o = null;
		
		
		try {      // for error handling
			i = LT(1);
			match(INCLUDE);
			s = LT(1);
			match(String);
			{
			switch ( LA(1)) {
			case GCPath:
			case Reference:
			case Variable:
			case EOF:
			case INCLUDE:
			{
				break;
			}
			case LBRACE:
			{
				o = object();
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			
			  handler.includeFile(s, o, i.getText().length()>0);
			
		}
		catch (RecognitionException ex) {
			throw ex;
		}
	}
	
	/**
	 * Literals map directly to null, Boolean or String. Numbers go through handler.number, and
	 * references through handler.getReference, so a reference can insert a whole map or list.
	 */
	public final Object  value() throws RecognitionException, TokenStreamException {
		Object val=null;
		
		Token  s = null;
		Token  n = null;
		Token  d = null;
		
		try {      // for error handling
			switch ( LA(1)) {
			case LITERAL_null:
			{
				match(LITERAL_null);
				val=null;
				break;
			}
			case LITERAL_true:
			{
				match(LITERAL_true);
				val=Boolean.TRUE;
				break;
			}
			case LITERAL_false:
			{
				match(LITERAL_false);
				val=Boolean.FALSE;
				break;
			}
			case String:
			{
				s = LT(1);
				match(String);
				val=s.getText();
				break;
			}
			case Number:
			{
				n = LT(1);
				match(Number);
				val=handler.number(n);
				break;
			}
			case DOUBLE:
			{
				d = LT(1);
				match(DOUBLE);
				val=handler.number(d);
				break;
			}
			case Reference:
			{
				val=reference();
				break;
			}
			case LBRACE:
			{
				val=object();
				break;
			}
			case LBRACKET:
			{
				val=array();
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
		}
		catch (RecognitionException ex) {
			throw ex;
		}
		return val;
	}
	
	/**
	 * Allows an empty {}. After each comma pair() requires a String, so a trailing comma is
	 * rejected. With LoadHandler's HashMap, a repeated key keeps the later value.
	 */
	public final Map<Object, Object>  object() throws RecognitionException, TokenStreamException {
		Map<Object, Object> map=handler.newMap();;
		
		
		try {      // for error handling
			match(LBRACE);
			{
			switch ( LA(1)) {
			case String:
			{
				Object[] p=pair();
				handler.mapPut(map, p);
				{
				_loop11:
				do {
					if ((LA(1)==COMMA)) {
						match(COMMA);
						Object[] p1=pair();
						handler.mapPut(map, p1);
					}
					else {
						break _loop11;
					}
					
				} while (true);
				}
				break;
			}
			case RBRACE:
			{
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			match(RBRACE);
		}
		catch (RecognitionException ex) {
			throw ex;
		}
		return map;
	}
	
	/**
	 * Follows the same shape as object: empty [] is allowed, and elements are comma-separated with
	 * no trailing comma.
	 */
	public final List<Object>  array() throws RecognitionException, TokenStreamException {
		List<Object> list=handler.newList();;
		
		
		try {      // for error handling
			match(LBRACKET);
			{
			switch ( LA(1)) {
			case LITERAL_true:
			case LITERAL_false:
			case LITERAL_null:
			case String:
			case Number:
			case DOUBLE:
			case Reference:
			case LBRACE:
			case LBRACKET:
			{
				Object v=value();
				handler.listAdd(list, v);
				{
				_loop16:
				do {
					if ((LA(1)==COMMA)) {
						match(COMMA);
						Object v1=value();
						handler.listAdd(list, v1);
					}
					else {
						break _loop16;
					}
					
				} while (true);
				}
				break;
			}
			case RBRACKET:
			{
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			match(RBRACKET);
		}
		catch (RecognitionException ex) {
			throw ex;
		}
		return list;
	}
	
	public final Object  reference() throws RecognitionException, TokenStreamException {
		Object val=null;
		
		Token  r = null;
		
		try {      // for error handling
			r = LT(1);
			match(Reference);
			val=handler.getReference(r);
		}
		catch (RecognitionException ex) {
			throw ex;
		}
		return val;
	}
	
	/**
	 * A key must be a String token; its text and the parsed value are combined by handler.newPair.
	 */
	public final Object[]  pair() throws RecognitionException, TokenStreamException {
		Object[] pair=null;
		
		Token  s = null;
		
		try {      // for error handling
			s = LT(1);
			match(String);
			match(COLON);
			Object v=value();
			pair=handler.newPair(s.getText(), v);
		}
		catch (RecognitionException ex) {
			throw ex;
		}
		return pair;
	}
	
	
	public static final String[] _tokenNames = {
		"<0>",
		"EOF",
		"<2>",
		"NULL_TREE_LOOKAHEAD",
		"DOUBLE",
		",",
		"{",
		"}",
		"[",
		"]",
		":",
		"=",
		"+=",
		"@include",
		"GCPath",
		"GCPathElements",
		"Reference",
		"Number",
		"Exponent",
		"Digit",
		"String",
		"EscapeSequence",
		"UnicodeEscape",
		"HexDigit",
		"Variable",
		"WS",
		"COMMENT",
		"\"true\"",
		"\"false\"",
		"\"null\""
	};
	
	}
