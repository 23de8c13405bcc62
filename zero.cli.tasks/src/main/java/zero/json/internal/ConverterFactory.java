package zero.json.internal;

import zero.json.converters.Converter;

public class ConverterFactory extends zero.util.ConverterFactory<Converter>
{
	/**
	 * @hidden
	 *
	 * marker type passed to the base factory, not a converter itself
	 */
	public static abstract class NC implements Converter
	{
	}

	/**
	 * Single shared instance created at class load; both static lookups delegate to it.
	 */
	private static ConverterFactory instance = new ConverterFactory();

	private ConverterFactory()
	{
		super("/config/json/converters", Converter.class, NC.class);
	}

	/**
	 * returns a converter with given class name
	 */
	public static Converter getConverterFromName(String clazzname)
	{
		return instance.converterFromName(clazzname);
	}

	/**
	 * will attempt to find a converter applicable to the parameter
	 */
	public static Converter getConverter(Object bean)
	{
		// JsonEncoder treats a null result as "no converter" and uses its built-in handling.
		return instance.converter(bean);
	}
}
