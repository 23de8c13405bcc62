/*
 * Recursive-descent parser with one token of lookahead that turns the tokens of an event handler
 * condition into a tree of Condition objects. rule() is the entry point and requires end of input
 * after the expression. condition_predicate and condition_group call each other to handle nested
 * parentheses, while condition builds the leaf tests. A token that fits no branch raises
 * NoViableAltException.
 */
package zero.core.events.antlr;

import antlr.LLkParser;
import antlr.NoViableAltException;
import antlr.ParserSharedInputState;
import antlr.RecognitionException;
import antlr.Token;
import antlr.TokenBuffer;
import antlr.TokenStream;
import antlr.TokenStreamException;
import antlr.TokenStreamSelector;

import java.util.logging.Logger;

import zero.core.events.AndCondition;
import zero.core.events.Condition;
import zero.core.events.ExistsCondition;
import zero.core.events.NotCondition;
import zero.core.events.OrCondition;
import zero.core.events.RegexCondition;
import zero.core.events.SelectorCondition;

/**
 * Parses event handler condition expressions into Condition objects.
 */
public class ConditionsParser extends LLkParser implements
		ConditionsLexerTokenTypes {

	private static final String CLASS_NAME = ConditionsParser.class.getName();
	@SuppressWarnings("unused")
	private static final Logger _logger = Logger.getLogger(CLASS_NAME, "zero.kernel.messages");

	TokenStreamSelector _selector = null;

	public void setSelector(TokenStreamSelector selector) {
		_selector = selector;
	}

	protected ConditionsParser(TokenBuffer tokenBuf, int k) {
		super(tokenBuf, k);
		// Lets the base parser name tokens by id when reporting; for example id 6, And, maps to
		// '&&'.
		tokenNames = _tokenNames;
	}

	public ConditionsParser(TokenBuffer tokenBuf) {
		this(tokenBuf, 1);
	}

	protected ConditionsParser(TokenStream lexer, int k) {
		super(lexer, k);
		tokenNames = _tokenNames;
	}

	public ConditionsParser(TokenStream lexer) {
		this(lexer, 1);
	}

	public ConditionsParser(ParserSharedInputState state) {
		super(state, 1);
		tokenNames = _tokenNames;
	}

	/**
	 * A key with no operator must be followed by end of input or ')' and yields an
	 * ExistsCondition. Otherwise one of the four operator tokens is kept and the value text is
	 * trimmed; '!=' and '!~' wrap the positive test in NotCondition, so 'k != v' becomes
	 * Not(Selector(k, v)).
	 */
	public final Condition condition() throws RecognitionException,
			TokenStreamException {
		Condition r = null;

		Token k = null;
		Token selectorMatch = null;
		Token selectorNotMatch = null;
		Token regexMatch = null;
		Token regexNotMatch = null;
		Token v = null;

		k = LT(1);
		match(GCKey);
		{
			switch (LA(1)) {
			case EOF:
			case RParen: {
				break;
			}
			case SelectorMatch:
			case SelectorNotMatch:
			case RegexMatch:
			case RegexNotMatch: {
				{
					switch (LA(1)) {
					case SelectorMatch: {
						selectorMatch = LT(1);
						match(SelectorMatch);
						break;
					}
					case SelectorNotMatch: {
						selectorNotMatch = LT(1);
						match(SelectorNotMatch);
						break;
					}
					case RegexMatch: {
						regexMatch = LT(1);
						match(RegexMatch);
						break;
					}
					case RegexNotMatch: {
						regexNotMatch = LT(1);
						match(RegexNotMatch);
						break;
					}
					default: {
						throw new NoViableAltException(LT(1), getFilename());
					}
					}
				}
				v = LT(1);
				match(Value);
				break;
			}
			default: {
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
		}
		String gcPath = k.getText();
		String v2 = v == null ? null : v.getText().trim();
		if (null != selectorMatch) {
			r = new SelectorCondition(gcPath, v2);
		} else if (null != selectorNotMatch) {
			r = (Condition) new NotCondition(new SelectorCondition(gcPath, v2));
		} else if (null != regexMatch) {
			r = new RegexCondition(gcPath, v2);
		} else if (null != regexNotMatch) {
			r = (Condition) new NotCondition(new RegexCondition(gcPath, v2));
		} else {
			r = new ExistsCondition(gcPath);
		}

		return r;
	}

	/**
	 * Folds groups left to right with no precedence between '&&' and '||': '(a) || (b) && (c)'
	 * builds And(Or(a, b), c). A single group with no operator is returned unchanged.
	 */
	public final Condition condition_predicate() throws RecognitionException,
			TokenStreamException {
		Condition r = null;

		Token ao = null;
		Condition c1 = null;

		Condition c2 = null;

		c1 = condition_group();
		r = c1;
		{
			_loop3:
			do {
				if ((LA(1) == And || LA(1) == Or)) {
					{
						switch (LA(1)) {
						case And: {
							ao = LT(1);
							match(And);
							break;
						}
						case Or: {
							match(Or);
							break;
						}
						default: {
							throw new NoViableAltException(LT(1), getFilename());
						}
						}
					}
					c2 = condition_group();
					r = null != ao ? new AndCondition(r, c2)
							: new OrCondition(r, c2);
					// Reset so each operator is judged afresh; otherwise a later '||' would still
					// build an AndCondition.
					ao = null;
				} else {
					break _loop3;
				}

			} while (true);
		}
		return r;
	}

	/**
	 * An optional '!' negates the whole parenthesized result, so '!((a) || (b))' gives Not(Or(a,
	 * b)); a '!' not followed by '(' fails at match(LParen).
	 */
	public final Condition condition_group() throws RecognitionException,
			TokenStreamException {
		Condition r = null;

		Token n = null;

		{
			switch (LA(1)) {
			case Not: {
				n = LT(1);
				match(Not);
				break;
			}
			case LParen: {
				break;
			}
			default: {
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
		}
		match(LParen);
		{
			switch (LA(1)) {
			case Not:
			case LParen: {
				r = condition_predicate();
				break;
			}
			case GCKey: {
				r = condition();
				break;
			}
			default: {
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
		}
		match(RParen);
		if (null != n) {
			r = new NotCondition(r);
		}
		return r;
	}

	/**
	 * A bare key test needs no parentheses only when it is the whole input, since match(EOF)
	 * follows it; '&&' and '||' at top level need every operand in parentheses.
	 */
	public final Condition rule() throws RecognitionException,
			TokenStreamException {
		Condition r = null;

		{
			switch (LA(1)) {
			case LParen:
			case Not: {
				r = condition_predicate();
				break;
			}
			case GCKey: {
				r = condition();
				break;
			}
			default: {
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
		}
		match(EOF);
		return r;
	}

	public static final String[] _tokenNames = { "<0>", "EOF", "<2>",
			"NULL_TREE_LOOKAHEAD", "Value", "NValue", "'&&'", "'||'", "'!'",
			"'=='", "'!='", "'=~'", "'!~'", "'('", "')'", "GCKey",
			"GCPathElement", "WS" };

}
