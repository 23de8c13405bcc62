/*
 * Integer codes for each token kind. The parser switches on these codes, _tokenNames is indexed by
 * them, and LoadHandler.number compares against Number to choose Long over Double.
 */
package zero.core.config.antlr;

public interface Config2LexerTokenTypes {
	int EOF = 1;
	int NULL_TREE_LOOKAHEAD = 3;
	int DOUBLE = 4;
	int COMMA = 5;
	int LBRACE = 6;
	int RBRACE = 7;
	int LBRACKET = 8;
	int RBRACKET = 9;
	int COLON = 10;
	int ASSIGN = 11;
	int APPEND = 12;
	int INCLUDE = 13;
	int GCPath = 14;
	int GCPathElements = 15;
	int Reference = 16;
	int Number = 17;
	int Exponent = 18;
	int Digit = 19;
	int String = 20;
	int EscapeSequence = 21;
	int UnicodeEscape = 22;
	int HexDigit = 23;
	int Variable = 24;
	int WS = 25;
	int COMMENT = 26;
	int LITERAL_true = 27;
	int LITERAL_false = 28;
	int LITERAL_null = 29;
}
