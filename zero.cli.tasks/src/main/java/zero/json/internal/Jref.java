package zero.json.internal;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * this class handles the json reference handling logic
 * references look like this this['selector'][selector1].this['selector'][0]. etc
 *
 * The different sections separated by . handles the different
 * java objects that need following
 */
public class Jref
{
	/**
	 * escape sequence will be
	 * ] -> \1
	 * [ -> \2
	 * . -> \3
	 * (3 chars that are unlikely to be present in json files)
	 */
	public static final Pattern pattern = Pattern.compile("([\\.\\[]|\\]\\.|\\]\\[|\\])");


	/**
	 * escapes the escape chars for the jref
	 * @param str
	 *
	 */
	public static String escape(String str)
	{
		str = str.replace(']', '\u0001');
		str = str.replace('[', '\u0002');
		str = str.replace('.', '\u0003');
		return str;
	}

	/**
	 * reverts the escaping
	 * @param str
	 *
	 */
	public static String unEscape(String str)
	{
		str = str.replace('\u0001', ']');
		str = str.replace('\u0002', '[');
		str = str.replace('\u0003', '.');
		return str;
	}

	/**
	 * returns the object which is referenced by jref starting at obj
	 * throws exceptions if the reference is invalid
	 * jref should start with this eg. this.myobject[foo] works
	 * whereas myobject[foo] does not, the decode target will not be derived
	 * from the path, it must be passed
	 * @param obj
	 * @param jref the ref
	 * @throws ClassCastException
	 * @throws NullPointerException
	 * @throws NumberFormatException
	 */
	public static Object decode(Object obj, String jref) throws
			ClassCastException, NullPointerException, NumberFormatException
	{
		int idx = jref.indexOf("this");


		// if jref starts with this we know till which position we can truncate
		if (idx != -1)
		{
			// remove this
			jref = jref.substring(idx + 4); //sizeof("this")
		}

		Object ret = obj;
		Matcher matcher = pattern.matcher(jref);
		int begin = 0;
		int end = 0;
		String nextToken;
		String lastmatch = "";

		while (matcher.find())
		{
			begin = matcher.start();
			nextToken = jref.substring(end, begin);
			ret = getNextObject(ret, jref, end, nextToken, lastmatch);

			end = matcher.end();
			lastmatch = matcher.group();
		}

		//don't forget the last part of the path
		if (end < jref.length())
		{
			nextToken = jref.substring(end);
			ret = getNextObject(ret, jref, end, nextToken, lastmatch);
		}

		return ret;
	}


	private static Object getNextObject(Object ret, String jref, int end, String nextToken, String lastmatch)
	{
		Object tmp;
		nextToken = unEscape(nextToken);
		if (lastmatch.endsWith("."))
		{
			// expect a map
			if (!(ret instanceof Map))
			{
				if (ret != null)
				{
					ClassCastException cse = new ClassCastException("\n" +
							ret + "/" + ret.getClass() + " found at $jref:this" + jref.substring(0, end-1) + " is not a java.util.Map\n"
							+ "An attempt was made to access key: " + nextToken);
					throw cse;
				}
				else
				{
					NullPointerException npe = new NullPointerException("\nAn attempt was made to dereference null found at $jref:this" +
							jref.substring(0, end-1) +
							"\nwith key: " + nextToken);
					throw npe;
				}
			}
			tmp = ((Map) ret).get(nextToken);
			return tmp;
		}
		else if (lastmatch.endsWith("["))
		{
			// expect a list
			if (!(ret instanceof List))
			{
				if (ret != null)
				{
					ClassCastException cse = new ClassCastException("\n" +
							ret + "/" + ret.getClass() +
							" found at $jref:this" +
							jref.substring(0, end-1) + " is not a java.util.List\n"
							+ "An attempt was made to access index: " + nextToken);
					throw cse;
				}
				else
				{
					NullPointerException npe = new NullPointerException("\nAn attempt was made to dereference null found at $jref:this" +
							jref.substring(0, end-1) +
							"\nwith index: " + nextToken);
					throw npe;
				}
			}
			try
			{
				tmp = ((List) ret).get(new Integer(nextToken));
				return tmp;
			}
			catch(NumberFormatException nfe)
			{
				NumberFormatException nfe2 = new NumberFormatException("Invalid index: '" + nextToken + "' found at $jref:this" + jref.substring(0, end-1));
				throw nfe2;
			}
			catch(IndexOutOfBoundsException ioe)
			{
				IndexOutOfBoundsException ie = new IndexOutOfBoundsException("index: '" + nextToken + "' found at $jref:this" + jref.substring(0, end-1) + " max valid Index:" + ((((List) ret).size()) - 1));
				throw ie;
			}
		}
		return ret;
	}
}
