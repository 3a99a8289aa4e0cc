// 苍穹平台（Cosmic）的替身：平铺查询，每行以所列字段（去空格）为键，引用取主键。
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectType rowType = new DynamicObjectType(entityName);
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        for (Map<String, Object> values : select(entityName, selectFields, filters)) {
            DynamicObject row = new DynamicObject(rowType);
            values.forEach(row::set);
            rows.add(row);
        }
        return rows;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entityName, "id", filters).length > 0;
    }

    /**
     * Unlike the platform, which sorts rows by orderBys, this stub ignores orderBys and algoKey
     * and returns rows in load order.
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                       String orderBys) {
        List<Row> rows = new ArrayList<>();
        for (Map<String, Object> values : select(entityName, selectFields, filters)) {
            rows.add(new Row(values));
        }
        return new DataSet(rows);
    }

    private static List<Map<String, Object>> select(String entityName, String selectFields, QFilter[] filters) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject object : BusinessDataServiceHelper.load(entityName, selectFields, filters)) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (String field : selectFields.split(",")) {
                Object value = object.get(field.trim());
                values.put(field.trim(), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
            rows.add(values);
        }
        return rows;
    }
}
