package zero.util;

import java.util.ArrayList;

/**
 * A list that the global context presents as its first element when read without a value path
 * (for example repeated request parameters); see
 * zero.core.context.types.FirstElementListTypeHandler, registered for this class in
 * /config/typeHandlers.
 */
public class FirstElementArrayList<E> extends ArrayList<E> {

    private static final long serialVersionUID = 1L;

    /**
     * Adds no behaviour. Only the class type tells its type handler to treat the list differently.
     */
    public FirstElementArrayList() {

        super();
    }

}
