package zero.json.internal;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.json.Serializer;
import zero.json.converters.Encoder;

public class JsonEncoder implements Serializer
{
	private static String CLASS_NAME = JsonEncoder.class.getCanonicalName();
	private static final Logger _logger = Logger.getLogger(CLASS_NAME, "zero.kernel.messages");

	public static final String JREF_PREFIX = "$jref:";

	private Writer writer;

	public JsonEncoder(Writer writer)
	{
		this.writer = writer;
	}

	/**
	 * Output is UTF-8 and buffered. flush or close must be called, or buffered text may never
	 * reach the stream.
	 */
	public JsonEncoder(OutputStream os) throws UnsupportedEncodingException
	{
		writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
	}

	@Override
	public void encode(Object bean) throws IllegalArgumentException, IntrospectionException, IllegalAccessException,
			InvocationTargetException, IOException
	{
		// Each call starts with an empty ReferenceMap and the root path "$jref:this". The write
		// methods need a ReferenceMap, because getStack and markCircularRef cast refMap to it.
		write(bean, new ReferenceMap(), JREF_PREFIX + "this");
	}

	/**
	 * will flush the wrapped writer
	 *
	 * @throw IOException
	 */
	@Override
	public void flush() throws IOException
	{
		writer.flush();
	}

	/**
	 * will close the wrapped stream
	 *
	 * @throw IOException
	 */
	@Override
	public void close() throws IOException
	{
		writer.close();
	}

	/**
	 * will write the passed String as is
	 *
	 * @param s
	 * @throw IOException
	 */
	@Override
	public void writeRawString(String s) throws IOException
	{
		writer.write(s);
	}

	/**
	 * will write the null value
	 *
	 * @throw IOException
	 */
	@Override
	public void writeNull() throws IOException
	{
		writeRawString("null");
	}

	/**
	 * will write the passed Number allowing any conversion defined for this Encoder
	 *
	 * @throw IOException
	 */
	@Override
	public void writeNumber(Number value) throws IOException
	{
		if (null == value)
		{
			writeNull();
			return;
		}

		// NaN and infinities have no JSON representation, they are written as null
		if (value instanceof Float)
		{
			if (((Float) value).isNaN())
			{
				writeNull();
				return;
			}
			else if (Float.NEGATIVE_INFINITY == value.floatValue())
			{
				writeNull();
				return;
			}
			else if (Float.POSITIVE_INFINITY == value.floatValue())
			{
				writeNull();
				return;
			}
		}
		if (value instanceof Double)
		{
			if (((Double) value).isNaN())
			{
				writeNull();
				return;
			}
			else if (Double.NEGATIVE_INFINITY == value.doubleValue())
			{
				writeNull();
				return;
			}
			else if (Double.POSITIVE_INFINITY == value.doubleValue())
			{
				writeNull();
				return;
			}
		}

		// Other numbers use toString, e.g. Double 1e10 gives "1.0E10", which is still a valid JSON
		// number.
		writeRawString(value.toString());
	}

	/**
	 * will write the passed Boolean allowing any conversion defined for this Encoder
	 *
	 * @throw IOException
	 */
	@Override
	public void writeBoolean(Boolean value) throws IOException
	{
		if (null == value)
		{
			writeNull();
			return;
		}
		writeRawString(value.toString());
	}

	/**
	 * Left-pads s with '0' up to len, e.g. ("1f", 4) gives "001f". A string already at least len
	 * long is returned unchanged.
	 */
	protected String rightAlignedZero(String s, int len)
	{
		if (len == s.length())
		{
			return s;
		}
		StringBuilder sb = new StringBuilder(s);
		while (sb.length() < len)
		{
			sb.insert(0, '0');
		}

		return sb.toString();
	}

	/**
	 * will write the passed String allowing any conversion defined for this Encoder
	 *
	 * @throw IOException
	 */
	@Override
	public void writeString(String value) throws IOException
	{
		if (null == value)
		{
			writeNull();
			return;
		}

		String filteredValue = value;
		// String filters run only when /config/json/stringFilters is set. The filtered result is
		// then escaped like any other string.
		if (null != GlobalContext.zget("/config/json/stringFilters", null))
		{
			filteredValue = StringFilterRegistry.getInstance().encodeString(value);
		}

		writer.write('"');
		char[] chars = filteredValue.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			char c = chars[i];
			// escape quote, backslash and control characters
			if ((c == '"') || (c == '\\')
					|| (c < 0x20))
			{
				writer.write('\\');

				Character cout = null;
				if (c < jsonChar.length)
				{ //anything over 0x75 doesn't need a table lookup
					cout = jsonChar[c];
				}
				if (cout != null)
				{
					writer.write(cout.charValue());
				}
				else
				{
					writer.write('u');
					String hex = Integer.toHexString(c);
					hex = rightAlignedZero(hex, 4);
					writer.write(hex);
				}
			}
			else
			{
				writer.write(c);
			}
		}
		writer.write('"');
	}

	/**
	 * Maps a character to the letter written after the backslash. Among control characters, only
	 * backspace, tab, newline, form feed (index 12) and carriage return have short forms.
	 */
	public static Character[] jsonChar = new Character[117];

	static
	{
		jsonChar['"'] = '"';    // 0x22
		jsonChar['\\'] = '\\';  // 0x5c
		jsonChar['/'] = '/';    // 0x2f
		jsonChar['\b'] = 'b';   // 0x08
		jsonChar[12] = 'f';
		jsonChar['\n'] = 'n';
		jsonChar['\r'] = 'r';
		jsonChar['\t'] = 't';
	}

	/**
	 * will write the passed Character allowing any conversion defined for this Encoder
	 *
	 * @throw IOException
	 */
	@Override
	public void writeCharacter(Character c) throws IOException
	{
		writeString(c.toString());
	}

	/**
	 * true if a complex element was passed (i.e. anything but String,Boolean,Character,Number,Enum)
	 *
	 * @param element
	 */
	public static boolean isComplexElement(Object element)
	{
		if (element == null)
		{
			return false;
		}

		Class<?> clazz = element.getClass();
		if ((clazz == String.class) || (clazz == Boolean.class)
				|| (clazz == Character.class) || ((element instanceof Number)) || clazz.isEnum())
		{
			return false;
		}
		return true;
	}

	/**
	 * will mark a circular reference in all elements between the one under jref
	 * and the one under matchedRef
	 *
	 * @param jref
	 * @param matchedRef
	 * @param refMap
	 */
	public static void markCircularRef(String jref, String matchedRef, Map<Object, String> refMap)
	{
		// mark first real circular ref as circular plus all references between
		// those 2 (they all belong to a infinite loop)

		Object startCircle = ((ReferenceMap) refMap).getReverse(matchedRef);

		// first mark the reference we pointed to (matchedRef)
		markRef(startCircle, refMap);

		// then mark all references between matchedRef and the current
		LinkedList<?> stack = getStack(refMap);

		// Walks the stack from the top down to startCircle, starring every object on the way. This
		// relies on startCircle still being on the stack. Starring startCircle a second time is
		// harmless because markRef adds at most one star.
		Object obj = null;
		int i = stack.size() - 1;
		while (obj != startCircle)
		{
			obj = stack.get(i);
			markRef(obj, refMap);
			i--;
		}
	}

	/**
	 * Appends a single "*" to the stored path, so repeated calls leave it unchanged. obj must
	 * already have an entry in refMap.
	 */
	public static void markRef(Object obj, Map<Object, String> refMap)
	{
		// mark the reference of obj as circular
		String jref = refMap.get(obj);
		if (!jref.endsWith("*"))
		{
			jref = jref + "*";
		}
		refMap.put(obj, jref);
	}

	/**
	 * recursive json writing
	 *
	 * @param object
	 * @param refMap
	 * @param jref
	 * @throws IllegalArgumentException
	 * @throws InvocationTargetException
	 * @throws IllegalAccessException
	 * @throws IntrospectionException
	 * @throws IOException
	 */
	@SuppressWarnings("unchecked")
	public void write(Object object, Map<Object, String> refMap, String jref)
			throws IllegalArgumentException,
			IntrospectionException,
			IllegalAccessException,
			InvocationTargetException,
			IOException
	{
		if (null == object)
		{
			writeNull();
			return;
		}

		String matchedRef = refMap.get(object);
		Class<?> clazz = object.getClass();

		// An object already in refMap is written as its path string instead of in full. A path is
		// written this way only when it is starred or is an ancestor of the current path (whole
		// segments: "$jref:this.a" is one of "$jref:this.a.b" and "$jref:this.a[0]", not of
		// "$jref:this.ab"). Any other repeated object falls through and is written in full again.
		if (matchedRef != null)
		{
			if (_logger.isLoggable(Level.FINE))
			{
				LogHelper.log(_logger, Level.FINE, CLASS_NAME, "write", "Circular reference detected at {0}", new Object[]{jref});
			}
			// A starred path is written without its star, e.g. "$jref:this.a*" is written as
			// "$jref:this.a".
			if (matchedRef.endsWith("*"))
			{
				writeString(matchedRef.substring(0, matchedRef.length() - 1));
				return;
			}
			else if (jref.startsWith(matchedRef) && (jref.length() == matchedRef.length()
					|| jref.charAt(matchedRef.length()) == '.' || jref.charAt(matchedRef.length()) == '['))
			{
				writeString(matchedRef);
				// mark first real circular ref as circular plus all references between
				// those 2 (they all belong to a infinite loop)
				markCircularRef(jref, matchedRef, refMap);
				return;
			}
		}

		Encoder customEncoder;
		// Custom converters are consulted before any built-in type, so a configured converter
		// overrides even String or Map handling.
		if ((customEncoder = ConverterFactory.getConverter(object)) != null)
		{

			if (_logger.isLoggable(Level.FINE))
			{
				LogHelper.log(_logger, Level.FINE, CLASS_NAME, "toJson_r", "Custom converter applied for {0}", new Object[]{object});
			}
			customEncoder.write(object, refMap, jref, this);
		}
		else if (clazz == String.class)
		{
			writeString((String) object);
		}
		else if (clazz == Boolean.class)
		{
			writeBoolean((Boolean) object);
		}
		else if (object instanceof Number)
		{
			writeNumber((Number) object);
		}
		else if (clazz.isEnum())
		{
			writeString(object.toString());
		}
		else if (object instanceof Map)
		{
			writeObject((Map) object, refMap, jref);
		}
		else if (object instanceof Collection)
		{
			writeArray((Collection<?>) object, refMap, jref);
		}
		else if (clazz.isArray())
		{
			writeArray(object, refMap, jref);
		}
		else if (object instanceof Iterator)
		{
			writeArray((Iterator<?>) object, refMap, jref);
		}
		else if ((object instanceof Character))
		{
			writeCharacter((Character) object);
		}
		else
		{   // assume bean
			writeBeanObject(object, refMap, jref);
		}
	}

	/**
	 * will write the contents of the passed Map as an Object
	 *
	 * @param map
	 * @throws IOException
	 * @throws InvocationTargetException
	 * @throws IllegalAccessException
	 * @throws IntrospectionException
	 * @throws IllegalArgumentException
	 */
	protected void writeObject(Map<Object, Object> map, Map<Object, String> refMap, String jref)
			throws IllegalArgumentException,
			IntrospectionException,
			IllegalAccessException,
			InvocationTargetException,
			IOException
	{
		if (null == map)
		{
			writeNull();
			return;
		}

		// The map is registered and pushed before any child is written. That way a child pointing
		// back here finds this path in refMap and this map on the stack. The pop at the end keeps
		// the stack equal to the current nesting.
		refMap.put(map, jref);
		push(refMap, map);
		writeRawString("{");
		indentPush();
		Object value;
		Iterator<Object> iter = map.keySet().iterator();
		while (iter.hasNext())
		{
			Object key = iter.next();
			value = map.get(key);
			newLine();
			indent();
			writeString(key.toString());
			writeRawString(":");
			space();
			if (isComplexElement(value))
			{
				// Only complex values get a path; simple ones get null because they are never
				// registered. The key goes through Jref.escape so a '.', '[' or ']' inside it does
				// not split the path. For example, key "name" under "$jref:this" gives
				// "$jref:this.name".
				write(value, refMap, jref + "." + Jref.escape(key.toString()));
			}
			else
			{
				write(value, refMap, null);
			}
			if (iter.hasNext())
			{
				writeRawString(",");
			}
		}
		indentPop();
		newLine();
		indent();
		writeRawString("}");
		pop(refMap);
	}

	public static void push(Map<Object, String> refMap, Object obj)
	{
		LinkedList<Object> stack = getStack(refMap);
		stack.addLast(obj);
	}

	public static Object pop(Map<Object, String> refMap)
	{
		LinkedList<Object> stack = getStack(refMap);
		return stack.removeLast();
	}

	public static LinkedList<Object> getStack(Map<Object, String> refMap)
	{
		return ((ReferenceMap) refMap).getStack();
	}

	/**
	 * will write the contents of the passed java.util.Collection instance as an Array
	 *
	 * @param collection
	 * @throws IOException
	 * @throws InvocationTargetException
	 * @throws IllegalAccessException
	 * @throws IntrospectionException
	 * @throws IllegalArgumentException
	 */
	protected void writeArray(Collection<?> collection, Map<Object, String> refMap, String jref)
			throws IllegalArgumentException,
			IntrospectionException,
			IllegalAccessException,
			InvocationTargetException,
			IOException
	{
		if (null == collection)
		{
			writeNull();
			return;
		}

		refMap.put(collection, jref);
		push(refMap, collection);
		writeRawString("[");
		indentPush();
		Iterator<?> iter = collection.iterator();
		int index = 0;
		while (iter.hasNext())
		{
			Object element = iter.next();
			newLine();
			indent();
			// Element paths carry the index, e.g. the third element of "$jref:this.list" gets
			// "$jref:this.list[2]".
			write(element, refMap, jref + "[" + (index++) + "]");
			if (iter.hasNext())
			{
				writeRawString(",");
			}
		}
		indentPop();
		newLine();
		indent();
		writeRawString("]");
		pop(refMap);
	}

	/**
	 * will write the contents of the passed Array object as an Array
	 *
	 * @param array
	 * @throws IOException
	 * @throws InvocationTargetException
	 * @throws IllegalAccessException
	 * @throws IntrospectionException
	 * @throws IllegalArgumentException
	 */
	protected void writeArray(Object array, Map<Object, String> refMap, String jref)
			throws IllegalArgumentException,
			IntrospectionException,
			IllegalAccessException,
			InvocationTargetException,
			IOException
	{
		if (null == array)
		{
			writeNull();
			return;
		}

		// The array is registered even when its elements are primitive.
		refMap.put(array, jref);
		push(refMap, array);
		writeRawString("[");
		indentPush();

		Class<?> clazz = array.getClass().getComponentType();

		boolean isPrimitive = clazz.isPrimitive();

		// Primitive elements are written directly without recursion, so they get no paths of their
		// own.
		if (isPrimitive)
		{
			if (clazz == int.class)
			{
				writeArray((int[]) array);
			}
			else if (clazz == long.class)
			{
				writeArray((long[]) array);
			}
			else if (clazz == boolean.class)
			{
				writeArray((boolean[]) array);
			}
			else if (clazz == char.class)
			{
				writeArray((char[]) array);
			}
			else if (clazz == byte.class)
			{
				writeArray((byte[]) array);
			}
			else if (clazz == short.class)
			{
				writeArray((short[]) array);
			}
			else if (clazz == float.class)
			{
				writeArray((float[]) array);
			}
			else if (clazz == double.class)
			{
				writeArray((double[]) array);
			}
		}
		else
		{
			writeArray((Object[]) array, refMap, jref);
		}
		indentPop();
		newLine();
		indent();
		writeRawString("]");
		pop(refMap);
	}

	private void writeArray(Object[] objArray, Map<Object, String> refMap, String jref) throws IOException, IllegalArgumentException, IntrospectionException, IllegalAccessException, InvocationTargetException
	{
		int index;
		for (index = 0; index < objArray.length; index++)
		{
			newLine();
			indent();
			write(objArray[index], refMap, jref + "[" + index + "]");
			if (index < (objArray.length - 1))
			{
				writeRawString(",");
			}
		}
	}

	private void writeArray(int[] objArray) throws IOException
	{
		int i;
		for (i = 0; i < objArray.length; i++)
		{
			newLine();
			indent();
			writeRawString(String.valueOf(objArray[i]));
			if (i < (objArray.length - 1))
			{
				writeRawString(",");
			}
		}
	}

	private void writeArray(long[] objArray) throws IOException
	{
		int i;
		for (i = 0; i < objArray.length; i++)
		{
			newLine();
			indent();
			writeRawString(String.valueOf(objArray[i]));
			if (i < (objArray.length - 1))
			{
				writeRawString(",");
			}
		}
	}

	private void writeArray(boolean[] objArray) throws IOException
	{
		int i;
		for (i = 0; i < objArray.length; i++)
		{
			newLine();
			indent();
			writeRawString(String.valueOf(objArray[i]));
			if (i < (objArray.length - 1))
			{
				writeRawString(",");
			}
		}
	}

	private void writeArray(char[] objArray) throws IOException
	{
		int i;
		for (i = 0; i < objArray.length; i++)
		{
			newLine();
			indent();
			// Char elements become one-character JSON strings, not numbers.
			writeString(String.valueOf(objArray[i]));
			if (i < (objArray.length - 1))
			{
				writeRawString(",");
			}
		}
	}

	private void writeArray(byte[] objArray) throws IOException
	{
		int i;
		for (i = 0; i < objArray.length; i++)
		{
			newLine();
			indent();
			writeRawString(String.valueOf(objArray[i]));
			if (i < (objArray.length - 1))
			{
				writeRawString(",");
			}
		}
	}

	private void writeArray(short[] objArray) throws IOException
	{
		int i;
		for (i = 0; i < objArray.length; i++)
		{
			newLine();
			indent();
			writeRawString(String.valueOf(objArray[i]));
			if (i < (objArray.length - 1))
			{
				writeRawString(",");
			}
		}
	}

	private void writeArray(float[] objArray) throws IOException
	{
		int i;
		for (i = 0; i < objArray.length; i++)
		{
			newLine();
			indent();
			writeRawString(String.valueOf(objArray[i]));
			if (i < (objArray.length - 1))
			{
				writeRawString(",");
			}
		}
	}

	private void writeArray(double[] objArray) throws IOException
	{
		int i;
		for (i = 0; i < objArray.length; i++)
		{
			newLine();
			indent();
			writeRawString(String.valueOf(objArray[i]));
			if (i < (objArray.length - 1))
			{
				writeRawString(",");
			}
		}
	}

	/**
	 * will write the contents of the passed java.util.Iterator instance as an Array
	 *
	 * @param iterator
	 * @throws IOException
	 * @throws InvocationTargetException
	 * @throws IllegalAccessException
	 * @throws IntrospectionException
	 * @throws IllegalArgumentException
	 */
	protected void writeArray(Iterator<?> iterator, Map<Object, String> refMap, String jref)
			throws IllegalArgumentException,
			IntrospectionException,
			IllegalAccessException,
			InvocationTargetException,
			IOException
	{
		if (null == iterator)
		{
			writeNull();
			return;
		}


		// Writing consumes the iterator, so it is exhausted once this returns.
		refMap.put(iterator, jref);
		push(refMap, iterator);

		writeRawString("[");
		indentPush();
		int index = 0;
		while (iterator.hasNext())
		{
			Object next = iterator.next();
			newLine();
			indent();
			write(next, refMap, jref + "[" + (index++) + "]");
			if (iterator.hasNext())
			{
				writeRawString(",");
			}
		}
		indentPop();
		newLine();
		indent();
		writeRawString("]");
		pop(refMap);
	}

	/**
	 * will write the passed java Object by taking its bean properties as (key, value) pairs.
	 *
	 * @param bean
	 * @throws IOException
	 * @throws InvocationTargetException
	 * @throws IllegalAccessException
	 * @throws IntrospectionException
	 * @throws IllegalArgumentException
	 */
	protected void writeBeanObject(Object bean, Map<Object, String> refMap, String jref)
			throws IllegalArgumentException, IntrospectionException,
			IllegalAccessException, InvocationTargetException, IOException
	{
		if (_logger.isLoggable(Level.FINE))
		{
			LogHelper.log(_logger, Level.FINE, CLASS_NAME, "writeBeanObject", "Start converting bean for {0}", new Object[]{jref});
		}

		refMap.put(bean, jref);
		push(refMap, bean);
		writeRawString("{");
		indentPush();
		// Stopping introspection at Object.class leaves out the getClass() property.
		BeanInfo bi = Introspector.getBeanInfo(bean.getClass(), Object.class);

		// public non-final fields are written too, unless a getter covers them
		Map<String, Field> publicFields = new HashMap<String, Field>();

		// getFields returns public fields including inherited ones; final fields are skipped.
		Field[] fields = bean.getClass().getFields();
		int mod;
		for (Field field : fields)
		{
			mod = field.getModifiers();
			if (Modifier.isPublic(mod) && !Modifier.isFinal(mod))
			{
				publicFields.put(field.getName(), field);
			}
		}
		// for access to public attributes see end

		boolean addSeparator = false;
		Object value;
		for (PropertyDescriptor pd : bi.getPropertyDescriptors())
		{
			Method getter = pd.getReadMethod();
			// Only public getters are called, with no arguments. The comma is written before every
			// entry after the first, so the last entry has none.
			if ((getter != null) && Modifier.isPublic(getter.getModifiers()))
			{
				value = getter.invoke(bean, (Object[]) null);

				if (addSeparator)
				{
					writeRawString(",");
				}
				newLine();
				indent();
				writeString(pd.getName());
				writeRawString(":");
				space();
				// serialize value
				write(value, refMap, jref + "." + Jref.escape(pd.getName()));
				addSeparator = true;
				// A field with the same name as a property already written is dropped, so it is
				// not written twice.
				publicFields.remove(pd.getName());
			}
		}

		// now look at all remaining elements
		for (Map.Entry<String, Field> entry : publicFields.entrySet())
		{
			String fieldName = entry.getKey();
			Field field = entry.getValue();

			if (addSeparator)
			{
				writeRawString(",");
			}
			newLine();
			indent();
			writeString(fieldName);
			writeRawString(":");
			space();
			write(field.get(bean), refMap, jref + "." + Jref.escape(fieldName));
			addSeparator = true;
		}

		indentPop();
		newLine();
		indent();
		writeRawString("}");
		pop(refMap);
	}

	/**
	 * These layout hooks write nothing here, so output is compact. Overriding them adds spacing,
	 * line breaks and indentation.
	 */
	@Override
	public void space() throws IOException
	{
	}

	@Override
	public void newLine() throws IOException
	{
	}

	@Override
	public void indent() throws IOException
	{
	}

	@Override
	public void indentPush()
	{
	}

	@Override
	public void indentPop()
	{
	}
}
