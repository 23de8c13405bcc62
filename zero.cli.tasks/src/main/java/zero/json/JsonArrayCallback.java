package zero.json;

/**
 * Receives the elements of one decoded JSON array, in order. getObject must return a
 * java.util.List when the array holds "$jref" references, because they are resolved by setting
 * the element at their index.
 */
public interface JsonArrayCallback {

	/**
	 * element may be null, standing for a JSON null entry.
	 */
	public void add(Object element);

	/**
	 * @return the decoded array
	 */
	public Object getObject();
}
