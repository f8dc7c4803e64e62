// Stand-in for the platform's database (kd.bos), written from this project's calls.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/**
 * The one in-memory store every data stand-in reads and writes: rows per entity number, keyed by
 * id. Saving stores a copy and reading returns copies. Ids are unique across entities, so a bare
 * reference id finds its row in any entity.
 */
public final class InMemoryStore {
    private static Map<String, LinkedHashMap<Long, DynamicObject>> tables = new HashMap<>();
    private static Map<Long, String> entityOfId = new HashMap<>();

    private InMemoryStore() {
    }

    public static synchronized void clear() {
        tables = new HashMap<>();
        entityOfId = new HashMap<>();
    }

    /**
     * Stores a copy of the object; it and its entry rows get new ids first when theirs is 0.
     */
    public static synchronized void save(String entity, DynamicObject obj) {
        obj.assignIds();
        long id = obj.getLong("id");
        entityOfId.put(id, entity);
        tables.computeIfAbsent(entity, k -> new LinkedHashMap<>()).put(id, obj.copyAs(new DynamicObjectType(entity), true));
    }

    public static synchronized boolean delete(String entity, Object pk) {
        long id = Long.parseLong(pk.toString());
        LinkedHashMap<Long, DynamicObject> table = tables.get(entity);
        if (table == null || table.remove(id) == null) {
            return false;
        }
        entityOfId.remove(id);
        return true;
    }

    public static synchronized boolean contains(long id) {
        return entityOfId.containsKey(id);
    }

    /**
     * A copy of the row with this id in any entity, or null.
     */
    public static synchronized DynamicObject load(long id) {
        String entity = entityOfId.get(id);
        return entity == null ? null : tables.get(entity).get(id).copy(false);
    }

    /**
     * Copies of the rows of the entity matching all filters (null filters are ignored), in the
     * given order ("a asc", "b desc,c desc") or in insertion order.
     */
    public static synchronized List<DynamicObject> query(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> result = new ArrayList<>();
        List<QFilter> active = filters == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(filters));
        active.removeIf(Objects::isNull);
        for (DynamicObject row : tables.getOrDefault(entity, new LinkedHashMap<>()).values()) {
            if (active.stream().allMatch(filter -> filter.test(row))) {
                result.add(row.copy(false));
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            String[] keys = orderBy.split(",");
            result.sort((a, b) -> {
                for (String key : keys) {
                    String[] parts = key.trim().split("\\s+");
                    int c = QFilter.compareValues(a.get(parts[0]), b.get(parts[0]));
                    if (c != 0) {
                        return parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? -c : c;
                    }
                }
                return 0;
            });
        }
        return result;
    }

    /**
     * A copy of the whole store, for a transaction to roll back to.
     */
    public static synchronized Object snapshot() {
        Map<String, LinkedHashMap<Long, DynamicObject>> copy = new HashMap<>();
        tables.forEach((entity, rows) -> {
            LinkedHashMap<Long, DynamicObject> table = new LinkedHashMap<>();
            rows.forEach((id, row) -> table.put(id, row.copy(false)));
            copy.put(entity, table);
        });
        return new Object[]{copy, new HashMap<>(entityOfId)};
    }

    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object snapshot) {
        tables = (Map<String, LinkedHashMap<Long, DynamicObject>>) ((Object[]) snapshot)[0];
        entityOfId = (Map<Long, String>) ((Object[]) snapshot)[1];
    }
}
