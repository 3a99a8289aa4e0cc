// 苍穹平台（Cosmic）的替身：实体在 H2 表中的读写。实体 x_y 存于表 t_x_y，字段 f 存于列 ff（主键 fid），
// 引用存主键，分录与多选基础资料的行以 JSON 存于其字段的列中。
package kd.bos.orm;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;

public class ORM {

    private static final Set<String> CREATED_TABLES = ConcurrentHashMap.newKeySet();

    /**
     * @return 满足条件的整个实体（含分录）
     */
    public static List<DynamicObject> load(DynamicObjectType type, QFilter[] filters) {
        List<DynamicObject> objects = new ArrayList<>();
        try (Statement statement = DB.getConnection().createStatement();
             ResultSet rs = statement.executeQuery("select * from " + table(type) + " order by fid")) {
            while (rs.next()) {
                DynamicObject object = new DynamicObject(type);
                for (DynamicProperty property : type.getProperties()) {
                    Object value = rs.getObject("f" + property.getName());
                    if (property.getItemType() == null) {
                        object.set(property.getName(), property.toValue(value));
                    } else {
                        readRows(object.getDynamicObjectCollection(property.getName()), (String) value);
                    }
                }
                objects.add(object);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        // Every row of the table is read and then filtered in memory here; the platform turns
        // QFilter into where conditions in the SQL.
        objects.removeIf(object -> !QFilter.test(filters, object));
        return objects;
    }

    /**
     * 新增或更新；主键为空或 0 时先取新主键，分录行整体替换
     */
    public static void save(DynamicObject object) {
        Object pk = object.getPkValue();
        if (pk == null || "0".equals(pk.toString())) {
            object.set("id", DBServiceHelper.genGlobalLongId());
        }
        DynamicObjectType type = object.getDataEntityType();
        StringJoiner columns = new StringJoiner(", ");
        StringJoiner marks = new StringJoiner(", ");
        List<Object> params = new ArrayList<>();
        for (DynamicProperty property : type.getProperties()) {
            columns.add("f" + property.getName());
            marks.add("?");
            Object value = object.getRawValue(property.getName());
            params.add(property.getItemType() == null ? property.toValue(value) : writeRows((DynamicObjectCollection) value));
        }
        DB.update(null, "merge into " + table(type) + " (" + columns + ") key (fid) values (" + marks + ")", params.toArray());
    }

    public static int delete(DynamicObjectType type, Object[] pks) {
        int count = 0;
        for (Object pk : pks) {
            count += DB.update(null, "delete from " + table(type) + " where fid = ?", new Object[] {pk});
        }
        return count;
    }

    private static void readRows(DynamicObjectCollection rows, String json) {
        if (json == null) {
            return;
        }
        for (JsonElement element : JsonParser.parseString(json).getAsJsonArray()) {
            JsonObject values = element.getAsJsonObject();
            DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
            for (DynamicProperty property : rows.getDynamicObjectType().getProperties()) {
                if (values.has(property.getName())) {
                    row.set(property.getName(), property.toValue(values.get(property.getName()).getAsString()));
                }
            }
            rows.add(row);
        }
    }

    private static String writeRows(DynamicObjectCollection rows) {
        JsonArray array = new JsonArray();
        for (DynamicObject row : rows) {
            JsonObject values = new JsonObject();
            for (DynamicProperty property : row.getDataEntityType().getProperties()) {
                Object value = property.toValue(row.getRawValue(property.getName()));
                if (value != null) {
                    values.addProperty(property.getName(), value instanceof Date ? String.valueOf(((Date) value).getTime()) : value.toString());
                }
            }
            array.add(values);
        }
        return array.toString();
    }

    /**
     * 表名，首次使用时按元数据建表
     */
    private static String table(DynamicObjectType type) {
        String table = "t_" + type.getName();
        // Tables are created here from the metadata the first time they are used; on the platform
        // they already exist from the deployed entity metadata.
        if (CREATED_TABLES.add(table)) {
            StringJoiner columns = new StringJoiner(", ");
            for (DynamicProperty property : type.getProperties()) {
                columns.add("f" + property.getName() + " " + sqlType(property) + ("id".equals(property.getName()) ? " primary key" : ""));
            }
            DB.update(null, "create table if not exists " + table + " (" + columns + ")", new Object[0]);
        }
        return table;
    }

    private static String sqlType(DynamicProperty property) {
        if (property.getRefEntity() != null) {
            return sqlType(EntityMetadataCache.getDataEntityType(property.getRefEntity()).getProperty("id"));
        }
        if (!(property instanceof FieldProp)) {
            return "varchar";
        }
        switch (((FieldProp) property).getKind()) {
            case "long":
                return "bigint";
            case "int":
                return "int";
            case "boolean":
                return "boolean";
            case "date":
                return "timestamp";
            case "decimal":
                return "decimal(23, 10)";
            default:
                return "varchar";
        }
    }
}
