// Stand-in for the platform (kd.bos), written from this project's calls.
package kd.bos.dataentity.entity;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Map-backed data object. A path "a.b.c" walks references; a reference is held as a DynamicObject
 * or as a bare id that is resolved to the stored row with that id. "x_id" reads and writes the id
 * of reference x. Properties named "is..." are booleans ("1"/"0" read back as true/false from get).
 * Entry and multi-basedata collections that were never set read as empty collections attached to
 * the object.
 */
public class DynamicObject extends DataEntityBase {
    private static final Set<String> MUL_BASEDATA = new HashSet<>(Arrays.asList("typemul", "mulpos", "muljob", "muladdpos"));

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    @Override
    public Object getPkValue() {
        return get("id");
    }

    /**
     * A bare id in the last segment is returned as the referenced object, except for ids themselves.
     */
    public Object get(String path) {
        Object value = raw(path);
        String last = path.substring(path.lastIndexOf('.') + 1);
        if (value instanceof Long && !"id".equals(last) && !"boid".equals(last) && !last.endsWith("_id")) {
            return asObject(value);
        }
        return value;
    }

    public void set(String prop, Object value) {
        if (prop.endsWith("_id") && !values.containsKey(prop)) {
            values.put(prop.substring(0, prop.length() - 3), value == null ? null : toLong(value));
            return;
        }
        values.put(prop, "id".equals(prop) && value instanceof Number ? (Object) ((Number) value).longValue() : value);
    }

    public long getLong(String path) {
        return toLong(raw(path));
    }

    public int getInt(String path) {
        return (int) toLong(raw(path));
    }

    public boolean getBoolean(String path) {
        Object value = raw(path);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public String getString(String path) {
        Object value = raw(path);
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getLong("id"));
        }
        return value == null ? null : value.toString();
    }

    public Date getDate(String path) {
        Object value = raw(path);
        return value instanceof Date ? (Date) value : null;
    }

    public LocaleString getLocaleString(String path) {
        Object value = raw(path);
        if (value == null || value instanceof LocaleString) {
            return (LocaleString) value;
        }
        return new LocaleString(value.toString());
    }

    public DynamicObject getDynamicObject(String path) {
        return asObject(raw(path));
    }

    public DynamicObjectCollection getDynamicObjectCollection(String path) {
        Object value = raw(path);
        return value instanceof DynamicObjectCollection ? (DynamicObjectCollection) value : new DynamicObjectCollection();
    }

    private Object raw(String path) {
        Object cur = this;
        for (String seg : path.split("\\.")) {
            if (cur instanceof Number && "id".equals(seg)) {
                return ((Number) cur).longValue();
            }
            DynamicObject obj = asObject(cur);
            if (obj == null) {
                return null;
            }
            cur = obj.own(seg.trim());
        }
        return cur;
    }

    private Object own(String prop) {
        Object value = values.get(prop);
        if (value == null && !values.containsKey(prop) && prop.endsWith("_id")) {
            Object ref = values.get(prop.substring(0, prop.length() - 3));
            return ref == null ? null : toLong(ref);
        }
        if (value == null && (MUL_BASEDATA.contains(prop) || prop.endsWith("entryentity") || prop.endsWith("entry"))) {
            DynamicObjectType rowType = new DynamicObjectType(prop);
            value = MUL_BASEDATA.contains(prop) ? new MulBasedataDynamicObjectCollection(rowType) : new DynamicObjectCollection(rowType);
            values.put(prop, value);
        }
        if (prop.startsWith("is") && (value == null || value instanceof String)) {
            return "1".equals(value) || "true".equals(value);
        }
        return value;
    }

    /**
     * The object itself, the stored row a non-zero id refers to (an object holding only that id when
     * no row has it), or null.
     */
    static DynamicObject asObject(Object value) {
        if (value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        if (!(value instanceof Number) || ((Number) value).longValue() == 0L) {
            return null;
        }
        DynamicObject row = InMemoryStore.load(((Number) value).longValue());
        if (row == null) {
            row = new DynamicObject(new DynamicObjectType(""));
            row.values.put("id", ((Number) value).longValue());
        }
        return row;
    }

    private static long toLong(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        try {
            return value == null ? 0L : Long.parseLong(value.toString().trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * Deep copy. For the store, references to stored rows are kept as bare ids.
     */
    DynamicObject copy(boolean forStore) {
        return copyAs(type, forStore);
    }

    DynamicObject copyAs(DynamicObjectType asType, boolean forStore) {
        DynamicObject copy = new DynamicObject(asType);
        values.forEach((key, value) -> copy.values.put(key, copyValue(value, forStore)));
        return copy;
    }

    private static Object copyValue(Object value, boolean forStore) {
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = ((DynamicObjectCollection) value).newEmpty();
            ((DynamicObjectCollection) value).forEach(row -> rows.add(row.copy(forStore)));
            return rows;
        }
        if (value instanceof DynamicObject) {
            long id = ((DynamicObject) value).getLong("id");
            return forStore && InMemoryStore.contains(id) ? (Object) id : ((DynamicObject) value).copy(forStore);
        }
        return value instanceof Date ? new Date(((Date) value).getTime()) : value;
    }

    /**
     * Gives every row without an id (this object and its entry rows) a new one.
     */
    void assignIds() {
        if (getLong("id") == 0L) {
            values.put("id", kd.bos.id.IDService.get().genLongId());
        }
        values.values().stream().filter(v -> v instanceof DynamicObjectCollection)
                .forEach(v -> ((DynamicObjectCollection) v).forEach(DynamicObject::assignIds));
    }

    void clearIds() {
        values.put("id", 0L);
        values.values().stream().filter(v -> v instanceof DynamicObjectCollection)
                .forEach(v -> ((DynamicObjectCollection) v).forEach(DynamicObject::clearIds));
    }

    @Override
    public String toString() {
        return (type == null ? "" : type.getName()) + values;
    }
}
