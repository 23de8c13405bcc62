/*
 * Builds a Condition from a condition string by running an ANTLR parser over two lexers that share
 * one input state, with a token stream selector switching between them.
 */
package zero.core.events;

import antlr.RecognitionException;
import antlr.TokenStreamException;
import antlr.TokenStreamSelector;

import java.io.StringReader;

import zero.core.events.antlr.ConditionsLexer;
import zero.core.events.antlr.ConditionsParser;
import zero.core.events.antlr.ValueLexer;

public class ConditionFactory {
	public ConditionFactory() {
	}

	public static Condition parse(String string) throws RecognitionException, TokenStreamException {

		TokenStreamSelector selector = new TokenStreamSelector();

		ConditionsLexer lexer = new ConditionsLexer(new StringReader(string));
		lexer.setSelector(selector);

		// The value lexer shares the conditions lexer's input state, so a switch to it carries on
		// at the same character position.
		ValueLexer vLexer = new ValueLexer(lexer.getInputState());
		vLexer.setSelector(selector);

		selector.select(lexer); // start with the conditions

		// note that we push the lexer rather than the actual stream.
		selector.addInputStream(vLexer, "value");

		// ANTLR Generated parser
		ConditionsParser parser = new ConditionsParser(selector);
		parser.setSelector(selector);

		// Returns the condition built by the parser's top rule; malformed text raises the declared
		// ANTLR exceptions.
		return parser.rule();
	}

}
