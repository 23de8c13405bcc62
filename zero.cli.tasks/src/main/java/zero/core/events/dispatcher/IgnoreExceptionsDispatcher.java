/*
 * Dispatcher that keeps running the remaining handlers of an event when one handler fails, logging
 * the failure instead of passing it on.
 */
package zero.core.events.dispatcher;

import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.events.HandlerInfo;
import zero.core.logging.LogHelper;
import zero.kernel.context.GlobalContextURIs;

public class IgnoreExceptionsDispatcher extends EventDispatcher {
	private static final String CLASS_NAME = IgnoreExceptionsDispatcher.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.kernel.messages");

	public static final IgnoreExceptionsDispatcher INSTANCE = new IgnoreExceptionsDispatcher();

	@Override
	public boolean invoke(HandlerInfo handlerData) {
		try {
			return super.invoke(handlerData);
		} catch (Exception e) {
			if (logger.isLoggable(Level.INFO)) {
				String eventName = GlobalContext.zget(GlobalContextURIs.Event.NAME, "unknown");
				LogHelper.log(
						logger,
						Level.INFO,
						CLASS_NAME,
						"invoke",
						"INVOKE_FAILURE",
						new Object[] {eventName, handlerData},
						e
				);
			}
			return true;
		}
	}
}
