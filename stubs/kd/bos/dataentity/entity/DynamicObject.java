// Stand-in for the platform's data entity: one row of named values (names in any case), "id" being its key.
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

public class DynamicObject {
    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public DynamicObject() {
    }

    public DynamicObject(DynamicObject source) {
        values.putAll(source.values);
    }

    public Object get(String name) {
        return values.get(name);
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public OrmLocaleValue getLocaleString(String name) {
        return (OrmLocaleValue) get(name);
    }

    public Object getPkValue() {
        return get("id");
    }
}
