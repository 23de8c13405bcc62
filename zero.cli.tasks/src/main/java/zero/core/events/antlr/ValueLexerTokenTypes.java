/*
 * Token ids for the value lexer, matching ConditionsLexerTokenTypes's EOF, NULL_TREE_LOOKAHEAD,
 * Value and NValue.
 */
package zero.core.events.antlr;

public interface ValueLexerTokenTypes {
	int EOF = 1;
	int NULL_TREE_LOOKAHEAD = 3;
	int Value = 4;
	int NValue = 5;
}
