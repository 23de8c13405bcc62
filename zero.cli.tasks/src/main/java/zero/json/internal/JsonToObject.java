/*
 * Converts a parsed JSON value (null, Boolean, Number, String, List or Map) into an instance of a
 * requested Java type by recursive dispatch. toObject starts the recursion with an empty cache and
 * the path "$jref:this". toObject_r picks a branch by checking, in order, for a custom converter,
 * a null value, direct assignability and an array target, and then by the JSON value's runtime
 * class. A Map becomes a bean through getInstanceFromMap, which fills writable bean properties and
 * public fields; a scalar with no direct mapping goes through getInstanceFromValue. The cache maps
 * each source List or Map, keyed by class name and identity hash, to the object built from it, and
 * each entry is registered before its children are converted. Conversion failures surface as
 * RuntimeException.
 */
package zero.json.internal;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.logging.LogHelper;
import zero.json.converters.Converter;

/**
 * Decodes a Object into Java object graphs.
 */
public class JsonToObject
{
	/**
	 * Passed as the source class to every log call; the logger resolves message keys from the
	 * "zero.kernel.messages" resource bundle.
	 */
	private static String								CLASS_NAME		= JsonToObject.class.getCanonicalName();
	private static final Logger						_logger			= Logger.getLogger ( CLASS_NAME, "zero.kernel.messages" );

	private JsonToObject ()
	{
		// Prevent instantiation
	}

	/**
	 * Returns an object representing the Java object graph converted from a
	 * JSON object.
	 * 
	 * @param value
	 *            A Object to convert into a real object.
	 * @param argType
	 *            The type you expect the object to be
	 * @return The object of the expected type converted from the JSON value.
	 */
	public static <T> T toObject ( final Object value, final Class<T> argType )
	{
		// A fresh cache per top-level call means identity matches never carry over between calls;
		// the path grows as recursion descends, e.g. "$jref:this.items[2].name", and is used only
		// in log messages.
		return toObject_r ( value, argType, new HashMap<String,Object>(), "$jref:this" );
	}

	@SuppressWarnings ( {"unchecked"} )
	private static <T> T toObject_r ( final Object json, final Class<T> argType, final Map<String, Object> objects, final String jref )
	{
		Converter customConverter;
		// The converter is looked up by the exact target class name before the null test, so a
		// registered converter also receives null JSON values.
		if ( ( customConverter = ConverterFactory.getConverterFromName ( argType.getName () ) ) != null )
		{
			if ( _logger.isLoggable ( Level.FINE ) )
			{
				LogHelper.log ( _logger, Level.FINE, CLASS_NAME, "toJava_r", "Custom converter applied for {0}", new Object[] { jref } );
			}
			return (T) customConverter.toObject ( json );
		}
		else if ( json == null )
		{
			if ( _logger.isLoggable ( Level.FINE ) )
			{
				LogHelper.log ( _logger, Level.FINE, CLASS_NAME, "toJava_r", "Null pass-through for {0}", new Object[] { jref } );
			}
			return null;
		}
		else if ( argType.isAssignableFrom ( json.getClass () ) )
		{
			if ( _logger.isLoggable ( Level.FINE ) )
			{
				LogHelper.log ( _logger, Level.FINE, CLASS_NAME, "toJava_r", "Direct pass-through for {0}", new Object[] { jref } );
			}
			return (T) json;
		}
		else if ( argType.isArray () )
		{
			// If this same List instance was already converted during this call, the cached array
			// is returned instead of a new one.
			Object o = objects.get ( getKey ( json ) );
			if ( o == null )
			{
				if ( json instanceof List )
				{
					final List list = (List) json;
					if ( _logger.isLoggable ( Level.FINE ) )
					{
						LogHelper.log ( _logger, Level.FINE, CLASS_NAME, "toJava_r", "Start converting JSONArray to array for {0}", new Object[] { jref } );
					}

					final Class<?> argComponentType = argType.getComponentType ();
					o = Array.newInstance ( argComponentType, list.size () );

					// Registering the array before its elements are converted means an element
					// that leads back to this same List receives this (partly filled) array
					// instead of recursing without end.
					objects.put ( getKey ( json ), o );

					for ( int k = 0; k < list.size (); ++k )
					{
						// For a primitive component type Array.set unboxes the converted element,
						// e.g. [1, 2] into int[] converts each element through the primitive
						// Number branch and stores 1 and 2.
						Array.set ( o, k, toObject_r ( list.get ( k ), argComponentType, objects, jref + "[" + k + "]" ) );
					}

					if ( _logger.isLoggable ( Level.FINE ) )
					{
						LogHelper.log ( _logger, Level.FINE, CLASS_NAME, "toJava_r", "Done converting JSONArray to array for {0}", new Object[] { jref } );
					}
					objects.put ( getKey ( json ), o );
				}
				else
				{
					// created a single-element array, which cannot be a JREF
					if ( _logger.isLoggable ( Level.FINE ) )
					{
						LogHelper.log ( _logger, Level.FINE, CLASS_NAME, "toJava_r", "Start converting to single-value array for {0}", new Object[] { jref } );
					}

					final Class<?> argComponentType = argType.getComponentType ();
					// A non-list value is wrapped, e.g. "a" for a String[] target yields an array
					// of length 1 holding the converted "a".
					o = Array.newInstance ( argComponentType, 1 );

					objects.put ( getKey ( json ), o );

					Array.set ( o, 0, toObject_r ( json, argComponentType, objects, jref + "[0]" ) );

					if ( _logger.isLoggable ( Level.FINE ) )
					{
						LogHelper.log ( _logger, Level.FINE, CLASS_NAME, "toJava_r", "Done converting to single-value array for {0}", new Object[] { jref } );
					}
				}
			}
			return (T) o;
		}
		else if ( json instanceof Boolean )
		{
			if ( argType.isPrimitive () )
			{
				// don't need to store reference to primitive bool, it cannot be
				// a JREF
				if ( _logger.isLoggable ( Level.FINE ) )
				{
					LogHelper.log ( _logger, Level.FINE, CLASS_NAME, "toJava_r", "Convert to primitive boolean for {0}", new Object[] { jref } );
				}
				// The Boolean is returned boxed; the caller's primitive target only matters once
				// the value is unboxed, as by Array.set or a setter.
				return (T) (json);
			}
			else if ( Boolean.class.isAssignableFrom ( argType ) )
			{
				// don't need to store reference to boolean object
				if ( _logger.isLoggable ( Level.FINE ) )
				{
					LogHelper.log ( _logger, Level.FINE, CLASS_NAME, "toJava_r", "Convert to Boolean for {0}", new Object[] { jref } );
				}
				return (T) json;
			}
			else
			{ // fall back to instantiating the target type from the value
				if ( _logger.isLoggable ( Level.FINE ) )
				{
					LogHelper.log ( _logger, Level.FINE, CLASS_NAME, "getInstanceFromValue", "Convert via instantiation for {0}", new Object[] { jref } );
				}
				return getInstanceFromValue ( argType, json );
			}
		}
		else if ( json instanceof Number )
		{
			if ( argType.isPrimitive () )
			{
				// don't need to store reference to primitive num, it cannot be
				// a JREF
				if ( _logger.isLoggable ( Level.FINE ) )
				{
					LogHelper.log ( _logger, Level.FINE, CLASS_NAME, "toJava_r", "Convert to primitive number for {0}", new Object[] { jref } );
				}
				// Each primitive is parsed from the value's text, so a Double 3.0 for an int
				// target calls Integer.valueOf("3.0") and throws NumberFormatException; any
				// primitive not matched here takes the Double branch.
				if ( argType == byte.class )
				{
					return (T) Byte.valueOf ( json.toString () );
				}
				else if ( argType == short.class )
				{
					return (T) Short.valueOf ( json.toString () );
				}
				else if ( argType == int.class )
				{
					return (T) Integer.valueOf ( json.toString () );
				}
				else if ( argType == long.class )
				{
					return (T) Long.valueOf ( json.toString () );
				}
				else if ( argType == float.class )
				{
					return (T) Float.valueOf ( json.toString () );
				}
				else
				{
					return (T) Double.valueOf ( json.toString () );
				}
			}
			else if ( Number.class.isAssignableFrom ( argType ) )
			{
				if ( _logger.isLoggable ( Level.FINE ) )
				{
					LogHelper.log ( _logger, Level.FINE, CLASS_NAME, "toJava_r", "Convert to Number for {0}", new Object[] { jref } );
				}
				try
				{
					// Wrapper targets are built through their String constructor, e.g. an Integer
					// 5 for a Long target becomes new Long("5"); each reflective failure is
					// rethrown with only its message.
					final Constructor c = argType.getConstructor ( String.class );
					return (T) c.newInstance ( json.toString () );
				}
				catch ( SecurityException e )
				{
					throw new RuntimeException ( e.getMessage () );
				}
				catch ( NoSuchMethodException e )
				{
					throw new RuntimeException ( e.getMessage () );
				}
				catch ( IllegalArgumentException e )
				{
					throw new RuntimeException ( e.getMessage () );
				}
				catch ( InstantiationException e )
				{
					throw new RuntimeException ( e.getMessage () );
				}
				catch ( IllegalAccessException e )
				{
					throw new RuntimeException ( e.getMessage () );
				}
				catch ( InvocationTargetException e )
				{
					throw new RuntimeException ( e.getMessage () );
				}
			}
			if ( _logger.isLoggable ( Level.FINE ) )
			{
				LogHelper.log ( _logger, Level.FINE, CLASS_NAME, "getInstanceFromValue", "Convert via instantiation for {0}", new Object[] { jref } );
			}
			// Reached for non-Number targets such as String or a custom class, which must have a
			// public constructor whose parameter type is exactly the value's runtime class.
			return getInstanceFromValue ( argType, json );
		}
		else if ( json instanceof String )
		{
			final String s = (String) json;
			// Strings with this prefix are reference markers that are expected to be resolved
			// before conversion, so meeting one here is treated as an error.
			if ( s.startsWith ( "$jref:" ) )
			{
				throw new IllegalStateException ( "Undecoded string: " + json + " encountered while converting to bean" );
			}

			if ( _logger.isLoggable ( Level.FINE ) )
			{
				LogHelper.log ( _logger, Level.FINE, CLASS_NAME, "getInstanceFromValue", "Convert via instantiation for {0}", new Object[] { jref } );
			}
			// For example "RED" for an enum target becomes its valueOf("RED"), and "12" for an
			// Integer target becomes new Integer("12").
			return getInstanceFromValue ( argType, s );
		}
		else if ( json instanceof Map )
		{
			if ( _logger.isLoggable ( Level.FINE ) )
			{
				LogHelper.log ( _logger, Level.FINE, CLASS_NAME, "getInstanceFromJsonObject", "Start converting bean for {0}", new Object[] { jref } );
			}

			final T instance = (T) getInstanceFromMap ( (Map) json, argType, objects, jref );

			if ( _logger.isLoggable ( Level.FINE ) )
			{
				LogHelper.log ( _logger, Level.FINE, CLASS_NAME, "getInstanceFromJsonObject", "Done converting bean for {0}", new Object[] { jref } );
			}
			return instance;
		}
		else
		{
			throw new RuntimeException ( "Can't figure out how to create object from value: " + json + ", desired type: " + argType );
		}
	}

	@SuppressWarnings ( {"unchecked"} )
	private static Object getInstanceFromMap ( final Map input, final Class argType, final Map<String, Object> objects, final String jref )
	{
		Object returnInstance;

		// A Map input cannot fill a Collection target, so this is rejected before any cache lookup
		// or instantiation.
		if ( Collection.class.isAssignableFrom ( argType ) )
		{
			if ( _logger.isLoggable ( Level.FINE ) )
			{
				LogHelper.log ( _logger, Level.FINE, CLASS_NAME, "getInstanceFromJsonObject", "Cannot convert a JSONObject to a Java Collection at {0}", new Object[] { jref } );
			}
			throw new RuntimeException ( "Cannot convert a Map to a Java Collection" );
		}
		else if ( ( returnInstance = objects.get ( getKey ( input ) ) ) == null )
		{
			// process object
			// iterate over values, and associate those with known field names
			try
			{
				// Needs an accessible no-arg constructor; Class.newInstance also rethrows any
				// exception the constructor itself throws.
				returnInstance = argType.newInstance ();
			}
			catch ( IllegalAccessException e )
			{
				if ( _logger.isLoggable ( Level.FINE ) )
				{
					LogHelper.log ( _logger, Level.FINE, CLASS_NAME, "getInstanceFromJsonObject", e.getMessage () + " at " + jref, e );
				}
				throw new RuntimeException ( e.getMessage (),e );
			}
			catch ( InstantiationException e )
			{
				if ( _logger.isLoggable ( Level.FINE ) )
				{
					LogHelper.log ( _logger, Level.FINE, CLASS_NAME, "getInstanceFromJsonObject", "Failed to instantiate " + argType.getName () + " with a no-arg constructor at " + jref, e );
				}
				throw new RuntimeException ( "Failed to instantiate " + argType.getName () + " with a no-arg constructor", e );
			}

			// Registered before any property is converted, so a nested value that refers back to
			// this Map resolves to this same instance.
			objects.put ( getKey ( input ), returnInstance );

			final Map<String, Field> publicFields = new HashMap<String, Field>();
			for ( final Field field : argType.getFields () )
			{
				if ( Modifier.isPublic ( field.getModifiers () ) )
				{
					publicFields.put ( field.getName (), field );
				}
			}

			BeanInfo beanInfo = null;
			try
			{
				beanInfo = Introspector.getBeanInfo ( argType );
			}
			catch (IntrospectionException e)
			{
				if ( _logger.isLoggable ( Level.FINE ) )
				{
					LogHelper.log ( _logger, Level.FINE, CLASS_NAME, "getInstanceFromJsonObject", e.getMessage () + " at " + jref, e );
				}
				throw new RuntimeException ( e.getMessage(),e );
			}

			final Map<String,PropertyDescriptor> pds = new HashMap<String, PropertyDescriptor>();
			// Only properties with a setter are kept, so a read-only property name can still be
			// matched by a public field of the same name.
			for ( final PropertyDescriptor pd : beanInfo.getPropertyDescriptors () )
			{
				if ( pd.getWriteMethod() != null )
				{
					pds.put ( pd.getName (),pd );
				}
			}

			// Keys are matched by exact name; a key matching neither a property nor a field is
			// ignored, and a name matching both uses the setter. Each key is cast to String, so a
			// non-String key throws ClassCastException.
			for ( final Iterator iter = input.keySet ().iterator (); iter.hasNext ();)
			{
				final String key = (String) iter.next ();
				if ( pds.containsKey ( key ) )
				{
					final PropertyDescriptor pd = pds.get ( key );
					final Object jsonValue = input.get ( key );
					if ( _logger.isLoggable ( Level.FINE ) )
					{
						LogHelper.log ( _logger, Level.FINE, CLASS_NAME, "getInstanceFromJsonObject", "Start converting value of bean property {0} for {1}", new Object[] { key,jref } );
					}
					// The value is converted to the setter's declared property type before the
					// setter is invoked.
					final Object instance = toObject_r ( jsonValue, pd.getPropertyType (), objects, jref + "." + key );
					try
					{
						final Method setter = pd.getWriteMethod ();
						setter.invoke ( returnInstance, instance );

						if ( _logger.isLoggable ( Level.FINE ) )
						{
							LogHelper.log ( _logger, Level.FINE, CLASS_NAME, "getInstanceFromJsonObject", "CONVERSION_BEAN_PROPERTY_END", new Object[] { key,jref } );
							LogHelper.log ( _logger, Level.FINE, CLASS_NAME, "getInstanceFromJsonObject", "Set value of bean property {0} for {1}", new Object[] { key,jref } );
						}
					}
					catch ( IllegalAccessException e )
					{
						if ( _logger.isLoggable ( Level.FINE ) )
						{
							LogHelper.log ( _logger, Level.FINE, CLASS_NAME, "getInstanceFromJsonObject", e.getMessage () + " at " + jref, e );
						}
						throw new RuntimeException ( e.getMessage(),e );
					}
					catch ( InvocationTargetException e )
					{
						if ( _logger.isLoggable ( Level.FINE ) )
						{
							LogHelper.log ( _logger, Level.FINE, CLASS_NAME, "getInstanceFromJsonObject", e.getMessage () + " at " + jref, e );
						}
						throw new RuntimeException ( e.getMessage(),e );
					}
				}
				else if ( publicFields.containsKey ( key ) )
				{
					try
					{
						final Field field = publicFields.get ( key );
						final Object jsonValue = input.get ( key );
						if ( _logger.isLoggable ( Level.FINE ) )
						{
							LogHelper.log ( _logger, Level.FINE, CLASS_NAME, "getInstanceFromJsonObject", "Start converting value of bean field {0} for {1}", new Object[] { key,jref } );
						}
						// As for properties, the value is converted to the field's declared type
						// before assignment.
						final Object instance = toObject_r ( jsonValue, field.getType (), objects, jref + "." + key );
						field.set ( returnInstance, instance );

						if ( _logger.isLoggable ( Level.FINE ) )
						{
							LogHelper.log ( _logger, Level.FINE, CLASS_NAME, "getInstanceFromJsonObject", "Set value of bean field {0} for {1}", new Object[] { key,jref } );
						}
					}
					catch ( IllegalAccessException e )
					{
						if ( _logger.isLoggable ( Level.FINE ) )
						{
							LogHelper.log ( _logger, Level.FINE, CLASS_NAME, "getInstanceFromJsonObject", e.getMessage () + " at " + jref, e );
						}
						throw new RuntimeException ( e.getMessage(),e );
					}
				}
			}
		}
		return returnInstance;
	}

	private static <T> T getInstanceFromValue ( final Class<T> argType, final Object value )
	{
		try
		{
			if ( argType.isEnum () )
			{
				// Calls the enum's static valueOf(String); a non-String value makes invoke throw
				// IllegalArgumentException, which the generic catch below wraps.
				final Method method = argType.getMethod ( "valueOf", String.class );
				return (T) method.invoke ( null, value );
			}
			else
			{
				// getConstructor matches parameter types exactly, so a constructor declared with a
				// supertype of the value's class is not found.
				final Constructor<T> c = argType.getConstructor ( value.getClass () );
				return c.newInstance ( value );
			}
		}
		catch ( NoSuchMethodException e )
		{
			if ( _logger.isLoggable ( Level.FINE ) )
			{
				LogHelper.log ( _logger, Level.FINE, CLASS_NAME, "getInstanceFromValue", e.getMessage (), e );
			}
			// The message names the target type and the value's class; the original exception is
			// attached only to the FINE log record.
			throw new RuntimeException ( "Attempting to instantiate " + argType.getName () + " from a " + value.getClass ().getName () + " ('" + value + "'):  Failed because " + argType.getSimpleName () + " does not have a ctor(" + value.getClass ().getName () + ")" );
		}
		catch ( Exception e )
		{
			if ( _logger.isLoggable ( Level.FINE ) )
			{
				LogHelper.log ( _logger, Level.FINE, CLASS_NAME, "getInstanceFromValue", e.getMessage (), e );
			}
			throw new RuntimeException ( e );
		}
	}

	/**
	 * Returns a key for the given object instance, built from its class name
	 * and its identity hash code, so that equal but distinct objects are
	 * tracked separately.
	 */
	private static String getKey ( final Object obj )
	{
		return obj.getClass ().getName () + "@" + System.identityHashCode ( obj );
	}
}
