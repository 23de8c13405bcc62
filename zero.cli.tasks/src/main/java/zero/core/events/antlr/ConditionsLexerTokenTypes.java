/*
 * Integer token type ids shared by the conditions lexer and ConditionsParser, which implements
 * this interface; each id indexes ConditionsParser._tokenNames.
 */
package zero.core.events.antlr;

public interface ConditionsLexerTokenTypes {
	int EOF = 1;
	int NULL_TREE_LOOKAHEAD = 3;
	int Value = 4;
	int NValue = 5;
	int And = 6;
	int Or = 7;
	int Not = 8;
	int SelectorMatch = 9;
	int SelectorNotMatch = 10;
	int RegexMatch = 11;
	int RegexNotMatch = 12;
	int LParen = 13;
	int RParen = 14;
	int GCKey = 15;
	int GCPathElement = 16;
	int WS = 17;
}
