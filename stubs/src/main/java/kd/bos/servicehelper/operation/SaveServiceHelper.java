// 苍穹平台（Cosmic）的替身：保存（新增或更新）实体。
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            ORM.save(dataEntity);
        }
        return dataEntities;
    }

    public static void update(DynamicObject... dataEntities) {
        save(dataEntities);
    }
}
