// 苍穹平台（Cosmic）的替身：分录行、多选基础资料行或查询结果的集合。
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private final DynamicObjectType type;

    /**
     * The parent is dropped here; the platform keeps it as the collection's owner.
     */
    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this.type = type;
    }

    /**
     * @return 行类型
     */
    public DynamicObjectType getDynamicObjectType() {
        return type;
    }
}
