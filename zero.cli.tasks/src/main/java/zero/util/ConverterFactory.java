/*
 * Picks a converter of type `T` for any object according to the object's runtime class. The
 * registrations are read lazily from the global context at `url` as a map from class name to
 * converter class name. `init` loads both classes of each entry, keeps only converters assignable
 * to `type`, and orders the convertible classes so that subclasses precede their supertypes.
 * `converter` first tries an exact class-name match, then the first registered supertype. Each
 * result is cached per runtime class, and the `NoConverter` sentinel marks misses so they are not
 * searched again. A new converter instance is created on each call.
 */
package zero.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

public class ConverterFactory<T> {

    private final static String CLASS_NAME = ConverterFactory.class.getCanonicalName();

    private final static Logger _logger = Logger.getLogger(ConverterFactory.CLASS_NAME,"zero.kernel.messages");

    private Class<?>[] convertibleClasses = null;

    /**
     * Concurrent map because `converter` may be called from several threads; two threads racing on
     * the same key compute the same class, so the second put is harmless.
     */
    private Map<Class<?>, Class<? extends T>> converterCache =  new ConcurrentHashMap<Class<?>, Class<? extends T>>();

    private Map<String, Class<? extends T>> converterClassMap = null;

    /**
     * Sentinel stored in the cache for classes with no converter; it is never instantiated.
     */
    protected Class<? extends T> NoConverter;

    protected Class<T> type;

    protected String url;

    public ConverterFactory(String url,Class<T> type, Class<? extends T> NoConverter) {

        this.url = url;

        this.type = type;

        this.NoConverter = NoConverter;
    }

    protected synchronized void init() {

        // Rechecked under the lock because `getConvertibleClasses` tests it without
        // synchronisation first.
        if (convertibleClasses == null) {

            // An empty default means a missing registration produces empty lookups, so `converter`
            // returns null for every bean.
            Map<String,String> registeredDerivedConverters = GlobalContext.< Map<String,String>>zget(url, Collections.< String,String>emptyMap());

            converterClassMap = new HashMap<String, Class<? extends T>>();

            List<Class<?>> classList = new ArrayList<Class<?>>();

            String convertible = null;

            Class<?> convertibleClass = null;

            String converter = null;

            Class<? extends T> converterClass = null;

            for (Map.Entry<String, String> ent : registeredDerivedConverters.entrySet()) {

                try {

                    convertible = ent.getKey();

                    converter = ent.getValue();

                    convertibleClass = Class.forName(convertible);

                    // The cast is unchecked; the `isAssignableFrom` test below is what actually
                    // rejects converters of the wrong type.
                    converterClass = (Class<? extends T>) Class.forName(converter);

                    if (type.isAssignableFrom(converterClass)) {

                        classList.add(convertibleClass);

                        converterClassMap.put(convertible, converterClass);

                    } else {

                        LogHelper.log(_logger, Level.WARNING, ConverterFactory.CLASS_NAME,"init", "INVALID_CONVERTER_CLASS", new Object[] { converterClass, type, convertible, converter });
                    }

                } catch (ClassNotFoundException cnfe) {

                    if (_logger.isLoggable(Level.WARNING)) {

                        LogHelper.log(_logger, Level.WARNING, ConverterFactory.CLASS_NAME, "init","INVALID_CLASS", new Object[] { convertible, converter },cnfe);
                    }
                }
            }

            // Must run before the array is built, because `getDerivedConverter` takes the first
            // match in array order.
            classList = orderList(classList);

            convertibleClasses = classList.toArray(new Class[classList.size()]);

            if (_logger.isLoggable(Level.FINE)) {

                LogHelper.log(_logger, Level.FINE, ConverterFactory.CLASS_NAME, "getConverterList", toString());
            }
        }
    }

    protected Class<?>[] getConvertibleClasses() {

        if (convertibleClasses == null) {

            init();
        }

        return convertibleClasses;
    }

    /**
     * Sorts by name so the result is stable, then inserts each class just before the first already
     * placed class that is its supertype, or appends it. For example, sorted [A, B] where B
     * extends A: A is placed, then `A.isAssignableFrom(B)` gives index 0, yielding [B, A].
     */
    private static List<Class<?>> orderList(List<Class<?>> lst) {

        if (lst.size() < 2) {

            return lst;
        }

        Collections.sort(lst, new Comparator<Class<?>>() {

            public int compare(Class<?> c1, Class<?> c2) {

                return (c1.getName()).compareTo(c2.getName());
            }
        });

        List<Class<?>> ordered = new ArrayList<Class<?>>();

        ordered.add(lst.get(0));

        for (int i=1; i < lst.size(); i++) {

            Class<?> ci = lst.get(i);

            // Defaults to i, which equals `ordered.size()` at this point, meaning append.
            int idx = i;

            for (int j=0; j < i; j++) {

                Class<?> cj = ordered.get(j);

                if (cj.isAssignableFrom(ci)) {

                    idx = j;

                    break;
                }
            }

            ordered.add(idx, ci);
        }

        return ordered;
    }

    /**
     * Looks up only an exact registered name, with no supertype search and no caching; returns
     * null when the name is not registered. The converter must have an accessible no-arg
     * constructor.
     */
    public T converterFromName(final String clazzname) {

        T ret = null;

        Class<? extends T> cc = getConverterClazz(clazzname);

        if (cc == null) {

            return null;
        }

        try {

            ret = cc.newInstance();

        } catch (InstantiationException e) {

            LogHelper.log(_logger, Level.SEVERE, ConverterFactory.CLASS_NAME, "converterFromName","Exception on custom converter " + cc, e);

            throw new RuntimeException("Exception on custom converter " + cc, e);

        } catch (IllegalAccessException e) {

            LogHelper.log(_logger, Level.SEVERE, ConverterFactory.CLASS_NAME, "converterFromName","Exception on custom converter " + cc, e);

            throw new RuntimeException("Exception on custom converter " + cc, e);

        }

        return ret;
    }

    public T converter(Object bean) {

        T ret = null;

        // A null bean throws here.
        Class<?> key = bean.getClass();

        Class<? extends T> convClass = converterCache.get(key);

        // Used only in log text, to show whether the result came from the cache.
        boolean found = true;

        if (convClass == null) {

            convClass = findConverterClass(bean);

            if (convClass == null) {

                convClass = NoConverter;
            }

            converterCache.put(key, convClass);

            found = false;
        }

        if (convClass != NoConverter) {

            try {

                ret = type.cast(convClass.newInstance());

            } catch (ClassCastException e) {

                LogHelper.log(_logger, Level.SEVERE, ConverterFactory.CLASS_NAME,"getConverter", "Exception on custom converter.  bean: "+key+" converter: "+convClass+", cached=" + found+"\n"+this, e);

                // Rethrown unwrapped, with the factory state in the log for diagnosis; any other
                // instantiation failure is wrapped below.
                throw e;

            } catch (Exception e) {

                LogHelper.log(_logger, Level.SEVERE, ConverterFactory.CLASS_NAME,"getConverter", "Exception on custom converter " + convClass, e);

                throw new RuntimeException("Exception on custom converter " + convClass, e);
            }
        }

        if (_logger.isLoggable(Level.FINEST)) {

            _logger.finest(key + " ==> " + convClass + ", cached=" + found);
        }

        return ret;
    }

    protected Class<? extends T> findConverterClass(Object bean) {

        Class<? extends T> ret = null;

        ret = getExactConverter(bean);

        if (ret == null) {

            ret = getDerivedConverter(bean);
        }

        return ret;
    }

    private Class<? extends T> getExactConverter(Object bean) {

        Class<? extends T> ret = null;

        ret = getConverterClazz(bean.getClass().getName());

        if (_logger.isLoggable(Level.FINE)) {

            LogHelper.log(_logger, Level.FINE, ConverterFactory.CLASS_NAME,"getExactConverter", "Exact converter {0} matched for class {1}",new Object[] { ret, bean.getClass() });
        }

        return ret;
    }

    private Class<? extends T> getDerivedConverter(Object bean) {

        Class<? extends T> ret = null;

        // Because of `orderList`, the most specific registered supertype is met first.
        for (Class<?> cl : getConvertibleClasses()) {

            if (cl.isInstance(bean)) {

                ret = getConverterClazz(cl.getName());

                break;
            }
        }

        if (_logger.isLoggable(Level.FINE)) {

            LogHelper.log(_logger, Level.FINE, ConverterFactory.CLASS_NAME,"getDerivedConverter", "Custom converter {0} matched for class {1}",new Object[] { ret, bean.getClass() });
        }

        return ret;
    }

    private Class<? extends T> getConverterClazz(String clazzName) {

        if (converterClassMap == null) {

            init();
        }

        Class<? extends T> cc = converterClassMap.get(clazzName);

        return cc;
    }

    @Override
    public String toString() {

        return dbg_getConverterList() + "\n" + dbg_getConverterCache();
    }

    /**
     * Reads `convertibleClasses` directly, so it expects `init` to have run, as it has when called
     * from `init`'s own FINE logging.
     */
    public String dbg_getConverterList() {

        StringBuilder sb = new StringBuilder();

        sb.append("Converter Order for: " + url + "\n");

        for (Class<?> cc : convertibleClasses) {

            sb.append(cc + " ==> " + converterClassMap.get(cc.getName()) + "\n");
        }

        return sb.toString();
    }

    public String dbg_getConverterCache() {

        StringBuilder sb = new StringBuilder();

        Iterator<Map.Entry<Class<?>, Class<? extends T>>> it = converterCache.entrySet().iterator();

        sb.append("ConverterCache for " + url + "\n");

        while (it.hasNext()) {

            Map.Entry<Class<?>, Class<? extends T>> e = it.next();

            sb.append(e.getKey() + " : " + e.getValue() + "\n");
        }

        return sb.toString();
    }
}
