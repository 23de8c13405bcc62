package zero.core.events;

import java.util.Map;

/**
 * A handler chosen for one firing of an event, with the data its condition produced (selector
 * matches and the like), which is merged into the handler's event zone.
 */
public class HandlerData {

	public HandlerInfo handlerInfo;

	public Map<String, Object> conditionData;

	public HandlerData(HandlerInfo handlerInfo) {
		// Leaves conditionData null, so code merging it into the event zone has to allow for a
		// handler whose condition produced nothing.
		this(handlerInfo, null);
	}

	public HandlerData(HandlerInfo handlerInfo, Map<String, Object> conditionData) {
		this.handlerInfo = handlerInfo;
		this.conditionData = conditionData;
	}

	@Override
	public String toString() {
		return "HandlerData[" + handlerInfo + ", conditionData=" + conditionData + "]";
	}
}
