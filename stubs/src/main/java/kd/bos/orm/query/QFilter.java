// Stand-in for the platform (kd.bos), written from this project's calls.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A condition "property cp value" with cp "=", "!=" or "in". References compare by id, "1"/"0"
 * equal true/false, numbers compare by value, "in" takes a collection, an array or a single value,
 * and a path through a collection matches when any row matches.
 */
public class QFilter implements Serializable {
    private final String property;
    private final String cp;
    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public boolean test(DynamicObject row) {
        List<Object> found = new ArrayList<>();
        collect(row, property.split("\\."), 0, found);
        Collection<?> wanted = "in".equalsIgnoreCase(cp) ? asCollection(value) : Collections.singletonList(value);
        boolean any = found.stream().anyMatch(v -> wanted.stream().anyMatch(w -> equalValues(v, w)));
        // Any cp other than "in" and "!=" is tested here as equality, so an operator such as ">"
        // or "like", which the platform's QFilter applies as a real comparison in its queries,
        // matches only rows whose value equals the given one in this stub.
        return "!=".equals(cp) ? !any : any;
    }

    private static void collect(Object cur, String[] segs, int i, List<Object> found) {
        if (cur instanceof Collection) {
            ((Collection<?>) cur).forEach(row -> collect(row, segs, i, found));
        } else if (i == segs.length || cur == null) {
            found.add(cur instanceof DynamicObject ? ((DynamicObject) cur).getLong("id") : cur);
        } else if (cur instanceof DynamicObject) {
            collect(((DynamicObject) cur).get(segs[i]), segs, i + 1, found);
        } else {
            found.add(null);
        }
    }

    private static Collection<?> asCollection(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        return value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
    }

    private static boolean equalValues(Object a, Object b) {
        a = a instanceof DynamicObject ? ((DynamicObject) a).getLong("id") : a;
        b = b instanceof DynamicObject ? ((DynamicObject) b).getLong("id") : b;
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return flag(a) != null && flag(a).equals(flag(b));
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = decimal(a);
            BigDecimal y = decimal(b);
            return x != null && y != null && x.compareTo(y) == 0;
        }
        return a.equals(b);
    }

    private static Boolean flag(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return "1".equals(v.toString()) || "true".equals(v.toString()) ? Boolean.TRUE
                : "0".equals(v.toString()) || "false".equals(v.toString()) ? Boolean.FALSE : null;
    }

    private static BigDecimal decimal(Object v) {
        try {
            return new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Order of two values for sorting: nulls first, numbers by value, others by their natural order
     * or text.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compareValues(Object a, Object b) {
        a = a instanceof DynamicObject ? ((DynamicObject) a).getLong("id") : a;
        b = b instanceof DynamicObject ? ((DynamicObject) b).getLong("id") : b;
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (decimal(a) != null && decimal(b) != null) {
            return decimal(a).compareTo(decimal(b));
        }
        if (a.getClass() == b.getClass() && a instanceof Comparable) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value;
    }
}
