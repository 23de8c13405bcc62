/*
 * Holds one shared instance of the generic converter factory, set up with the
 * /config/xml/converters path, the ObjectToDomCustom type and NC, and exposes static lookups of a
 * converter by class name or for a bean.
 */
package zero.xml;

public class ConverterFactory extends zero.util.ConverterFactory<ObjectToDomCustom> {
    private static ConverterFactory instance = new ConverterFactory();

    public static abstract class NC implements ObjectToDomCustom {
    }

    private ConverterFactory() {
        super("/config/xml/converters", ObjectToDomCustom.class, ConverterFactory.NC.class);
    }

    public static ObjectToDomCustom getConverterFromName(String clazzname) {
        return instance.converterFromName(clazzname);
    }

    public static ObjectToDomCustom getConverter(Object bean) {
        return instance.converter(bean);
    }
}
