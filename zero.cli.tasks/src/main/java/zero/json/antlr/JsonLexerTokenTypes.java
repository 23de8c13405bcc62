package zero.json.antlr;

/**
 * Token type codes shared by JsonLexer, JsonParser and JsonTreeWalker; each value indexes the
 * matching entry in JsonTreeWalker._tokenNames, so both must change together. Object and Array
 * are the imaginary root tokens of the trees built for "{...}" and "[...]".
 */
public interface JsonLexerTokenTypes {
	/**
	 * Codes 0 and 2 have no constant here. The name tables fill those slots with "<0>" and "<2>".
	 */
	int EOF = 1;
	int NULL_TREE_LOOKAHEAD = 3;
	int Object = 4;
	int Array = 5;
	int String = 6;
	int Escapes = 7;
	int HexDigit = 8;
	int Number = 9;
	int Digit = 10;
	int True = 11;
	int False = 12;
	int Null = 13;
	// "'{'"
	int LCURLY = 14;
	// "'}'"
	int RCURLY = 15;
	// "'['"
	int LBRACKET = 16;
	// "']'"
	int RBRACKET = 17;
	// "','"
	int COMMA = 18;
	// "':'"
	int COLON = 19;
	/**
	 * WS is the highest code, so each name table needs exactly 21 entries, indexed 0 through 20.
	 */
	int WS = 20;
}
