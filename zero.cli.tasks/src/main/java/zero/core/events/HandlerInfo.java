package zero.core.events;

import java.util.Map;
import java.util.Objects;

import zero.core.interpreter.Interpreter;

/**
 * One registration of a handler for an event: the handler string (a "<Class>.class" name or a
 * script path), the condition that selects it, the instance data merged into its event data and
 * the interpreter that runs it.
 */
public class HandlerInfo {

	public String handler;

	public Map<String, Object> instanceData;

	public Condition condition;

	public Interpreter interpreter;

	public HandlerInfo() {
	}

	@Override
	public boolean equals(Object o) {
		// Also false for null, since instanceof never matches null.
		if (!(o instanceof HandlerInfo)) {
			return false;
		}
		HandlerInfo other = (HandlerInfo) o;
		return Objects.equals(handler, other.handler) && Objects.equals(condition, other.condition)
				&& Objects.equals(instanceData, other.instanceData) && Objects.equals(interpreter, other.interpreter);
	}

	@Override
	public int hashCode() {
		// Only the handler string is hashed. Equal registrations share a handler, so this agrees
		// with equals, and registrations of one handler under different conditions share a bucket.
		return handler == null ? 0 : handler.hashCode();
	}

	@Override
	public String toString() {
		return "HandlerInfo[handler=" + handler + ", condition=" + condition + ", instanceData="
				+ instanceData + ", interpreter=" + interpreter + "]";
	}
}
