// 苍穹平台（Cosmic）的替身：动态实体。引用字段可存对象或主键，读取时按主键加载。
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DynamicObject {

    private final DynamicObjectType type;

    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (DynamicProperty property : type.getProperties()) {
            values.put(property.getName(), property.initValue(this));
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /**
     * Here the key is always read from the "id" value; the platform reads whichever property the
     * entity type declares as its primary key.
     */
    public Object getPkValue() {
        return values.get("id");
    }

    public void set(String key, Object value) {
        values.put(key, value);
    }

    /**
     * 不加载引用的原值（替身存储用）
     */
    public Object getRawValue(String key) {
        return values.get(key);
    }

    public Object get(String key) {
        if (values.containsKey(key)) {
            Object value = values.get(key);
            DynamicProperty property = type.getProperty(key);
            if (value == null || value instanceof DynamicObject || property == null || property.getRefEntity() == null) {
                return value;
            }
            DynamicObject ref = BusinessDataServiceHelper.loadSingle(value, property.getRefEntity());
            if (ref != null) {
                values.put(key, ref);
            }
            return ref;
        }
        int dot = key.indexOf('.');
        if (dot > 0) {
            Object head = get(key.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(key.substring(dot + 1)) : null;
        }
        if (key.endsWith("_id")) {
            Object ref = get(key.substring(0, key.length() - 3));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
        }
        return null;
    }

    public String getString(String key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }

    public long getLong(String key) {
        Object value = get(key);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null) {
            return 0L;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
    }

    public int getInt(String key) {
        return (int) getLong(key);
    }

    public boolean getBoolean(String key) {
        Object value = get(key);
        return value instanceof Boolean ? (Boolean) value : value != null && Boolean.parseBoolean(value.toString());
    }

    public DynamicObject getDynamicObject(String key) {
        return (DynamicObject) get(key);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        return (DynamicObjectCollection) get(key);
    }
}
