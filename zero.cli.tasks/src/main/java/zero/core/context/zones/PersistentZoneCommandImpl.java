/*
 * Handles commands posted to a persistent zone. "invalidate" clears the zone's store, and
 * "lock"/"unlock" take or release a named lock through the zone handler. The posted value picks
 * the lock key: a string is used as the key, with an empty string or "/" mapped to the root lock.
 * A boolean always means the root lock and logs a deprecation warning. A successful lock or unlock
 * returns this command; "save", a failed lock or unlock, and invalidate return the NO_VALUE
 * marker.
 */
package zero.core.context.zones;

import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.Context;
import zero.core.context.types.commands.Command;
import zero.core.context.types.commands.DefaultZoneCommandImpl;
import zero.core.context.uri.ParsedURI;
import zero.core.logging.LogHelper;

public class PersistentZoneCommandImpl extends DefaultZoneCommandImpl {

	private static final String CLASS_NAME = PersistentZoneCommandImpl.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.kernel.messages");
	


	/*
	 * Key of the root lock (locks all operations for a zone). Used when a lock or
	 * unlock is posted with an empty string, "/" or a boolean value.
	 */
	public static final String compatLock = "##";
	
	/**
	 * Same object as the handler given to the superclass, kept with its persistent type for lock,
	 * unlock and invalidate.
	 */
	protected PersistentZoneHandler persistentHandler;
	
	public PersistentZoneCommandImpl(PersistentZoneHandler handler) {
		super(handler);
		this.persistentHandler = handler;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <V, X> V post(ParsedURI parsedUri, X rawValue) {
		Object newValue = convertGString(rawValue);
		String valuePath = parsedUri.getValuePath();
	
		// A "save" post skips every branch and just returns the NO_VALUE marker.
		if(!parsedUri.getValuePath().equals(Command.Operation.save.toString())) {
			if(parsedUri.getValuePath().equals(Command.Operation.invalidate.toString())) {
				persistentHandler.invalidate();
			} else if(newValue instanceof String) {
				String nv = (String) newValue;
				if(nv.length() == 0 || nv.equals("/")) {
					nv = PersistentZoneCommandImpl.compatLock;
				}
				if(valuePath.equals(Command.Operation.lock.toString())) {
					if(persistentHandler.lock(nv)) {
						return (V) this;
					}
					
				} else if(valuePath.equals(Command.Operation.unlock.toString())) {
					if(persistentHandler.unlock(nv)) {
						return (V) this;
					}

				} else {
					// Any other command posted with a string value is rejected.
					throw new RuntimeException("Unrecognized command: "+valuePath);
				}
				
			} else  if(newValue instanceof Boolean) {
				if( valuePath.equals(Command.Operation.lock.toString())) {
					// The Throwable is created only so the warning log carries the caller's stack
					// trace.
					Throwable t = new Throwable();
					LogHelper.log(logger, Level.WARNING, CLASS_NAME, "post", "DEPRECATED_LOCK", t);
					if(persistentHandler.lock(PersistentZoneCommandImpl.compatLock)) {
						return (V) this;
					}
				} else if(valuePath.equals(Command.Operation.unlock.toString())) {
					Throwable t = new Throwable();
					LogHelper.log(logger, Level.WARNING, CLASS_NAME, "post", "DEPRECATED_UNLOCK", t);
					if(persistentHandler.unlock(PersistentZoneCommandImpl.compatLock)) {
						return (V) this;
					}
				} else {
					throw new RuntimeException("Unrecognized command: "+valuePath);
				}
			} else {	//unrecognized data type
				throw new RuntimeException("Unrecognized command: "+valuePath+
						" class:"+newValue.getClass()+
						" val:"+newValue
						);
			}
		}
		return (V) Context.NO_VALUE;
	
		
	}
		
}
