/*
 * Inverts a non-null child condition. Results are handed to the child, so a child that matches may
 * still have written captures into the map even though this condition then fails.
 */
package zero.core.events;

import java.util.Map;

public class NotCondition implements Condition {

	private Condition condition;

	public NotCondition(Condition cond) {
		if (cond == null) {
			throw new RuntimeException("Cannot create NotCondition with null child condition");
		}
		this.condition = cond;
	}

	@Override
	public boolean match(Map<String, Object> results) {
		return !(this.condition.match(results));
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(" NOT ");
		builder.append(this.condition.toString());
		builder.append(" ");
		return builder.toString();
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof NotCondition)) {
			return false;
		}
		Condition otherCondition = ((NotCondition) o).condition;
		// Equality follows the child condition's equals.
		return this.condition == null ? otherCondition == null : this.condition.equals(otherCondition);
	}

	@Override
	public int hashCode() {
		// A constant per class is enough to keep hash codes consistent with equals.
		return NotCondition.class.hashCode();
	}

	public Condition getCondition() {
		return condition;
	}
}
