package zero.core.events;

import java.util.Map;

/**
 * Matches when either condition matches. The right condition is only evaluated when the left one
 * did not match; whatever is evaluated writes its results into the same map.
 */
public class OrCondition implements Condition {

	private Condition left;
	private Condition right;

	public OrCondition(Condition left, Condition right) {
		this.left = left;
		this.right = right;
	}

	@Override
	public boolean match(Map<String, Object> results) {
		return this.left.match(results) || this.right.match(results);
	}

	@Override
	public String toString() {
		return "(" + this.left + ") OR (" + this.right + ")";
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof OrCondition)) {
			return false;
		}
		OrCondition condition = (OrCondition) o;
		// Operands are compared in order, so (a) OR (b) does not equal (b) OR (a); both operands
		// of this object must be non-null.
		return this.left.equals(condition.left) && this.right.equals(condition.right);
	}

	@Override
	public int hashCode() {
		// One hash for every OrCondition keeps hashCode consistent with equals without hashing the
		// operands, so hash lookups rely on equals alone.
		return OrCondition.class.hashCode();
	}
}
