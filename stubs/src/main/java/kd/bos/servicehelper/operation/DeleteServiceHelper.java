// 苍穹平台（Cosmic）的替身：按主键删除实体。
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORM;

public class DeleteServiceHelper {

    public static int delete(DynamicObjectType entityType, Object[] pks) {
        return ORM.delete(entityType, pks);
    }
}
