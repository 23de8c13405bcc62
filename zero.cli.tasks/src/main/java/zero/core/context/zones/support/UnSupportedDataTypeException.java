package zero.core.context.zones.support;

/**
 * Exception thrown if the zone disallows the type of data passed into a
 * {@link zero.core.context.zones.ZoneHandler#activate(java.util.Map)} operation.
 *
 *
 * @see zero.core.context.zones.ZoneHandler2#activate(java.util.Map)
 * @see zero.core.context.zones.ZoneHandler2#activate()
 *
 */
public class UnSupportedDataTypeException
	extends IllegalArgumentException {

	/**
	 * The current offender, not thread safe
	 */
	protected Object offender;

	/**
	 * SUID
	 */
	private static final long serialVersionUID = -4226602508988580268L;

	/**
	 * @param cause
	 */
	public UnSupportedDataTypeException (Throwable cause) {
		// Neither constructor sets an offender; it stays null until setOffender is called.
		super(cause);
	}

	public UnSupportedDataTypeException () {

	}

	/**
	 *
	 * @return The offending object
	 */
	public Object getOffender () {
		return offender;
	}

	/**
	 *
	 * @param offender
	 */
	public void setOffender (Object offender) {
		this.offender = offender;
	}

}
