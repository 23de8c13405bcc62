/*
 * Recognizes JSON from a token stream with one token of lookahead and builds the syntax tree in
 * the same pass. Each rule method consumes its tokens, assembles its subtree in a local ASTPair
 * and leaves the result in the inherited returnAST field. The calling rule must read returnAST
 * right after the call, because the next rule call overwrites it. Callers start at
 * exactlyOneValue, which descends through value into object, member and array recursively.
 */
package zero.json.antlr;

import antlr.ASTFactory;
import antlr.ASTPair;
import antlr.LLkParser;
import antlr.NoViableAltException;
import antlr.RecognitionException;
import antlr.Token;
import antlr.TokenStream;
import antlr.TokenStreamException;
import antlr.collections.AST;
import antlr.collections.impl.ASTArray;

/**
 * Parser of the JSON grammar, building the tree JsonTreeWalker reads: an object is an Object node
 * whose children alternate key and value, an array is an Array node whose children are the
 * elements, and scalars are String, Number, True, False and Null leaves. Errors are not recovered
 * from: every rule rethrows, so bad input ends the parse with a RecognitionException.
 */
public class JsonParser extends LLkParser implements JsonLexerTokenTypes
 {

/**
 * Setting tokenNames gives error messages readable names. With no per-type class map, the factory
 * builds every node with its default class.
 */
protected JsonParser(TokenStream lexer, int k) {
  super(lexer,k);
  tokenNames = _tokenNames;
  buildTokenTypeASTClassMap();
  astFactory = new ASTFactory(getTokenTypeToASTClassMap());
}

/**
 * One token of lookahead is enough, because every choice below switches on LA(1) alone.
 */
public JsonParser(TokenStream lexer) {
  this(lexer,1);
}

	/**
	 * exactlyOneValue : value EOF! ;
	 * Input after the value is an error.
	 */
	public final void exactlyOneValue() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST exactlyOneValue_AST = null;
		
		try {      // for error handling
			value();
			astFactory.addASTChild(currentAST, returnAST);
			// Requiring EOF here rejects input such as "1 2", where a second token follows a
			// complete value.
			match(Token.EOF_TYPE);
			exactlyOneValue_AST = currentAST.root;
		}
		catch (RecognitionException ex) {
			throw ex;
		}
		returnAST = exactlyOneValue_AST;
	}
	
	/**
	 * value : object | array | String | Number | True | False | Null ;
	 */
	public final void value() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST value_AST = null;
		
		try {      // for error handling
			// The first token decides the alternative and scalar tokens become leaf nodes. A token
			// that cannot start a value, such as ',' or '}', throws NoViableAltException.
			switch ( LA(1)) {
			case LCURLY:
			{
				object();
				astFactory.addASTChild(currentAST, returnAST);
				value_AST = currentAST.root;
				break;
			}
			case LBRACKET:
			{
				array();
				astFactory.addASTChild(currentAST, returnAST);
				value_AST = currentAST.root;
				break;
			}
			case String:
			{
				AST tmp1_AST = null;
				// The node is made from LT(1) before match consumes that token.
				tmp1_AST = astFactory.create(LT(1));
				astFactory.addASTChild(currentAST, tmp1_AST);
				match(String);
				value_AST = currentAST.root;
				break;
			}
			case Number:
			{
				AST tmp2_AST = null;
				tmp2_AST = astFactory.create(LT(1));
				astFactory.addASTChild(currentAST, tmp2_AST);
				match(Number);
				value_AST = currentAST.root;
				break;
			}
			case True:
			{
				AST tmp3_AST = null;
				tmp3_AST = astFactory.create(LT(1));
				astFactory.addASTChild(currentAST, tmp3_AST);
				match(True);
				value_AST = currentAST.root;
				break;
			}
			case False:
			{
				AST tmp4_AST = null;
				tmp4_AST = astFactory.create(LT(1));
				astFactory.addASTChild(currentAST, tmp4_AST);
				match(False);
				value_AST = currentAST.root;
				break;
			}
			case Null:
			{
				AST tmp5_AST = null;
				tmp5_AST = astFactory.create(LT(1));
				astFactory.addASTChild(currentAST, tmp5_AST);
				match(Null);
				value_AST = currentAST.root;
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
		returnAST = value_AST;
	}
	
	/**
	 * object : '{'! ( member ( ','! member )* )? '}'!
	 *          { #object = #([Object,"Object"], #object); } ;
	 */
	public final void object() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST object_AST = null;
		
		try {      // for error handling
			match(LCURLY);
			{
			switch ( LA(1)) {
			// A member key may be a String or a Null token, so these start a member; '}' means an
			// empty object and anything else fails.
			case String:
			case Null:
			{
				member();
				astFactory.addASTChild(currentAST, returnAST);
				{
				_loop7:
				do {
					// Each comma must be followed by another member, so a trailing comma as in
					// {"a":1,} fails inside member when it finds '}'.
					if ((LA(1)==COMMA)) {
						match(COMMA);
						member();
						astFactory.addASTChild(currentAST, returnAST);
					}
					else {
						break _loop7;
					}
					
				} while (true);
				}
				break;
			}
			case RCURLY:
			{
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			// The loop ends at the first token that is not a comma, so a missing '}' fails here.
			match(RCURLY);
			object_AST = currentAST.root;
			// Wraps the collected siblings under a new Object node: {"a":1,"b":true} gives Object
			// with the children a, 1, b and true in that order.
			object_AST = astFactory.make( (new ASTArray(2)).add(astFactory.create(Object,"Object")).add(object_AST));
			currentAST.root = object_AST;
			// Resets the pair so its root is the new Object node and its child points at that
			// node's last child, ready for further additions.
			currentAST.child = object_AST!=null &&object_AST.getFirstChild()!=null ?
				object_AST.getFirstChild() : object_AST;
			currentAST.advanceChildToEnd();
			object_AST = currentAST.root;
		}
		catch (RecognitionException ex) {
			throw ex;
		}
		returnAST = object_AST;
	}
	
	/**
	 * member : ( String | Null ) ':'! value ;
	 * The key and the value become two siblings; a null key is allowed.
	 */
	public final void member() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST member_AST = null;
		
		try {      // for error handling
			{
			// The key becomes a leaf and the ':' is matched but not added, so key and value end up
			// as adjacent siblings under the enclosing Object node; {null:2} gives the siblings
			// Null and Number.
			switch ( LA(1)) {
			case String:
			{
				AST tmp6_AST = null;
				tmp6_AST = astFactory.create(LT(1));
				astFactory.addASTChild(currentAST, tmp6_AST);
				match(String);
				break;
			}
			case Null:
			{
				AST tmp7_AST = null;
				tmp7_AST = astFactory.create(LT(1));
				astFactory.addASTChild(currentAST, tmp7_AST);
				match(Null);
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			match(COLON);
			value();
			astFactory.addASTChild(currentAST, returnAST);
			member_AST = currentAST.root;
		}
		catch (RecognitionException ex) {
			throw ex;
		}
		returnAST = member_AST;
	}
	
	/**
	 * array : '['! ( value ( ','! value )* )? ']'!
	 *         { #array = #([Array,"Array"], #array); } ;
	 */
	public final void array() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST array_AST = null;
		
		try {      // for error handling
			match(LBRACKET);
			{
			switch ( LA(1)) {
			// These are exactly the tokens that can start a value, the same set value() accepts.
			case LCURLY:
			case LBRACKET:
			case String:
			case Number:
			case True:
			case False:
			case Null:
			{
				value();
				astFactory.addASTChild(currentAST, returnAST);
				{
				_loop12:
				do {
					if ((LA(1)==COMMA)) {
						match(COMMA);
						value();
						astFactory.addASTChild(currentAST, returnAST);
					}
					else {
						break _loop12;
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
			array_AST = currentAST.root;
			// An empty array yields an Array node with no elements. [1,[2]] gives Array with the
			// children 1 and a nested Array holding 2.
			array_AST = astFactory.make( (new ASTArray(2)).add(astFactory.create(Array,"Array")).add(array_AST));
			currentAST.root = array_AST;
			currentAST.child = array_AST!=null &&array_AST.getFirstChild()!=null ?
				array_AST.getFirstChild() : array_AST;
			currentAST.advanceChildToEnd();
			array_AST = currentAST.root;
		}
		catch (RecognitionException ex) {
			throw ex;
		}
		returnAST = array_AST;
	}
	
	
	/**
	 * Indexed by token type, so type 14 is named "'{'". Positions 0 and 2 hold placeholders, and
	 * the order must follow JsonLexerTokenTypes.
	 */
	public static final String[] _tokenNames = {
		"<0>",
		"EOF",
		"<2>",
		"NULL_TREE_LOOKAHEAD",
		"Object",
		"Array",
		"String",
		"Escapes",
		"HexDigit",
		"Number",
		"Digit",
		"True",
		"False",
		"Null",
		"'{'",
		"'}'",
		"'['",
		"']'",
		"','",
		"':'",
		"WS"
	};
	
	protected void buildTokenTypeASTClassMap() {
		tokenTypeToASTClassMap=null;
	};
	
	
	}
