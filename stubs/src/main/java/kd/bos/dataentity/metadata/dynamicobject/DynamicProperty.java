// 苍穹平台（Cosmic）的替身：实体属性，基础资料引用或分录（多选基础资料）；普通字段见 FieldProp。
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;

public class DynamicProperty {

    private final String name;

    /**
     * 引用的实体名，非引用时为 null
     */
    private final String refEntity;

    /**
     * 分录行类型，非分录时为 null
     */
    private final DynamicObjectType itemType;

    public DynamicProperty(String name, String refEntity, DynamicObjectType itemType) {
        this.name = name;
        this.refEntity = refEntity;
        this.itemType = itemType;
    }

    public String getName() {
        return name;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    /**
     * 转为存储的值：引用存被引用实体的主键
     */
    public Object toValue(Object value) {
        if (value == null || refEntity == null) {
            return value;
        }
        Object pk = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        return EntityMetadataCache.getDataEntityType(refEntity).getProperty("id").toValue(pk);
    }

    /**
     * 新实体上的初值：分录为空集合，引用为 null
     */
    public Object initValue(DynamicObject parent) {
        return itemType == null ? null : new DynamicObjectCollection(itemType, parent);
    }
}
