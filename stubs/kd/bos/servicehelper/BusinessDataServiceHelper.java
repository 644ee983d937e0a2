// Stand-in for the platform's business data service over an in-memory data store: rows per entity, by id.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    private static final Map<String, Map<String, DynamicObject>> STORE = new ConcurrentHashMap<>();

    /** Puts a row into the data store (for the starts and tests), replacing one with the same id. */
    public static void save(String entity, DynamicObject row) {
        rows(entity).put(String.valueOf(row.getPkValue()), row);
    }

    public static void delete(String entity, Object pk) {
        rows(entity).remove(String.valueOf(pk));
    }

    /**
     * Ignores fields and returns whole stored rows, unlike the platform, which loads only the
     * named fields.
     */
    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject row : rows(entity).values()) {
            boolean matches = true;
            for (QFilter filter : filters) {
                matches &= filter.test(row);
            }
            if (matches) {
                result.put(row.getPkValue(), row);
            }
        }
        return result;
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (Object pk : pks) {
            DynamicObject row = loadSingle(pk, entity);
            if (row != null) {
                result.put(row.getPkValue(), row);
            }
        }
        return result;
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return rows(entity).get(String.valueOf(pk));
    }

    /**
     * Ignores fields and returns the whole stored row, unlike the platform, which loads only the
     * named fields.
     */
    public static DynamicObject loadSingle(Object pk, String entity, String fields) {
        return loadSingle(pk, entity);
    }

    private static Map<String, DynamicObject> rows(String entity) {
        return STORE.computeIfAbsent(entity, key -> new ConcurrentHashMap<>());
    }
}
