/*
 * Holds small platform helpers: a database route constant, a call that expands organization ids to
 * include their subordinates, and a setter that copies a field's metadata default onto an entity.
 */
package kd.fi.qitc.business.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DBRoute;
import kd.bos.entity.property.FieldProp;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class BosUtil {
    public static final DBRoute DB_BFQC = DBRoute.of("ssc");

    public static List<Long> getOrgIdWithSub(List<Long> orgIds) {
        return OrgUnitServiceHelper.getAllSubordinateOrgs("15", orgIds, true);
    }

    /**
     * 设置动态实体属性的默认值
     *
     * @param target    目标实体
     * @param dynamicObjectType 目标实体的类型
     * @param key       属性名称
     */
    public static void setDefValue(DynamicObject target, DynamicObjectType dynamicObjectType, String key) {
        // Only a FieldProp carries a default here; a null or non-field property leaves target
        // unchanged.
        DynamicProperty property = dynamicObjectType.getProperty(key);
        if (property instanceof FieldProp) {
            target.set(key, ((FieldProp)property).getDefValue());
        }
    }
}
