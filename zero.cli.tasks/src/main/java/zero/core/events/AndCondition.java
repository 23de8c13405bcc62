package zero.core.events;

import java.util.Map;

/**
 * Matches when both conditions match. The right condition is only evaluated when the left one
 * matched; both write their results into the same map.
 */
public class AndCondition implements Condition {

	private Condition left;
	private Condition right;

	public AndCondition(Condition left, Condition right) {
		this.left = left;
		this.right = right;
	}

	@Override
	public boolean match(Map<String, Object> results) {
		return this.left.match(results) && this.right.match(results);
	}

	@Override
	public String toString() {
		return "(" + this.left + ") AND (" + this.right + ")";
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof AndCondition)) {
			return false;
		}
		AndCondition condition = (AndCondition) o;
		// Order matters: (a AND b) does not equal (b AND a).
		return this.left.equals(condition.left) && this.right.equals(condition.right);
	}

	@Override
	public int hashCode() {
		// Every AndCondition has the same hash, which stays consistent with equals because equal
		// conditions are always of this class.
		return AndCondition.class.hashCode();
	}
}
