/*
 * Stand-in for the application server's transport layer (zero.network): HTTP header fields in
 * the order they were added. Names keep their spelling and are matched ignoring case.
 */
package zero.network.internal.http;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class HeaderList {

    private final List<String[]> fields = new ArrayList<String[]>();

    String[] add(String name, String value) {
        String[] field = { name, value };
        fields.add(field);
        return field;
    }

    String get(String name) {
        for (String[] field : fields) {
            if (field[0].equalsIgnoreCase(name)) {
                return field[1];
            }
        }
        return null;
    }

    List<String> getAll(String name) {
        List<String> values = new ArrayList<String>();
        for (String[] field : fields) {
            if (field[0].equalsIgnoreCase(name)) {
                values.add(field[1]);
            }
        }
        return values;
    }

    void remove(String name) {
        for (Iterator<String[]> i = fields.iterator(); i.hasNext();) {
            if (i.next()[0].equalsIgnoreCase(name)) {
                i.remove();
            }
        }
    }

    void set(String name, String value) {
        remove(name);
        add(name, value);
    }

    List<String> names() {
        List<String> names = new ArrayList<String>();
        for (String[] field : fields) {
            boolean seen = false;
            for (String name : names) {
                seen |= name.equalsIgnoreCase(field[0]);
            }
            if (!seen) {
                names.add(field[0]);
            }
        }
        return names;
    }

    List<String[]> fields() {
        return fields;
    }
}
