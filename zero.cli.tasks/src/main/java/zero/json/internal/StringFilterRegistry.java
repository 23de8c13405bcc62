package zero.json.internal;

import java.util.ArrayList;
import java.util.List;

import zero.core.context.GlobalContext;

/**
 * The string filters named in /config/json/stringFilters (a list of class names, each class
 * implementing {@link StringFilter} with a public no-argument constructor). Every string the JSON
 * encoder writes passes through encodeString, and every string the decoder reads passes through
 * decodeString. Encoding applies the filters in list order, decoding in reverse order.
 */
public class StringFilterRegistry
{
	/**
	 * One reversible string transformation.
	 */
	public static interface StringFilter
	{
		public String encodeString(String value);

		public String decodeString(String value);
	}

	private static StringFilterRegistry instance = null;

	private List<StringFilter> filters = new ArrayList<StringFilter>();

	/**
	 * Returns the registry, reading /config/json/stringFilters on the first call.
	 */
	public static synchronized StringFilterRegistry getInstance()
	{
		// Built once. Changes to the setting after the first call are not seen.
		if (instance == null)
		{
			instance = new StringFilterRegistry();
		}
		return instance;
	}

	private StringFilterRegistry()
	{
		// Without the setting the list is empty, and both methods return their input unchanged.
		List<String> names = GlobalContext.zget("/config/json/stringFilters", new ArrayList<String>());
		for (String name : names)
		{
			try
			{
				// A class that does not implement StringFilter fails the cast and lands in the
				// same exception as a missing class.
				filters.add((StringFilter) Class.forName(name).getDeclaredConstructor().newInstance());
			}
			catch (Exception e)
			{
				// One bad name fails the whole call. instance stays null, so the next getInstance
				// tries again.
				throw new RuntimeException("Invalid JSON string filter " + name, e);
			}
		}
	}

	public String encodeString(String value)
	{
		for (StringFilter filter : filters)
		{
			value = filter.encodeString(value);
		}
		return value;
	}

	public String decodeString(String value)
	{
		// Reverse order lets decoding undo encoding: with filters A then B, encode runs A, B and
		// decode runs B, A.
		for (int i = filters.size() - 1; i >= 0; i--)
		{
			value = filters.get(i).decodeString(value);
		}
		return value;
	}
}
