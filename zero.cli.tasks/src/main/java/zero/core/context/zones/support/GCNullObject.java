package zero.core.context.zones.support;

import java.io.Serializable;

/** A special holder object for those zones which don't support nulls, used to hold
 *  nulls internal to the zone, External to the zone the nulls continue to be nulls,
 *  (and generally correspondingly "tricky").
 *
 */
public class GCNullObject implements Serializable {

	/**
	 * SUID
	 */
	private static final long serialVersionUID = -3619295724366794031L;

	/**
	 * Singleton Null object for global context
	 */
	public final static Object NULL_OBJECT = new GCNullObject("GlobalContext");

	/**
	 * Name of this null object, only useful for debugging
	 */
	protected String name;

	public GCNullObject (String name) {
		this.name = name;
	}

	public String toString () {
		return "NULL_OBJECT object for " + this.name + " :" + super.toString();
	}


	/**
	 * Any two GCNullObject instances with the same name are equal, not just the singleton.
	 */
	public boolean equals (Object o) {
		boolean ret = (o == this);

		if (!ret && o != null && o instanceof GCNullObject) {
			GCNullObject other = (GCNullObject) o;
			ret = this.name.equals(other.name);
		}

		return ret;
	}

	public int hashCode () {
		// Equal instances all hash to 42, so equals and hashCode stay consistent even with
		// assertions off.
		assert false: "hashCode not designed";
		return 42;
	}
}
