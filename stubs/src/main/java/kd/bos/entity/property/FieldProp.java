// 苍穹平台（Cosmic）的替身：普通字段（text、long、int、boolean、date、decimal），带元数据默认值。
package kd.bos.entity.property;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FieldProp extends DynamicProperty {

    private final String kind;

    private final Object defValue;

    public FieldProp(String name, String kind, String defValue) {
        super(name, null, null);
        this.kind = kind;
        this.defValue = toValue(defValue);
    }

    public String getKind() {
        return kind;
    }

    public Object getDefValue() {
        return defValue;
    }

    @Override
    public Object toValue(Object value) {
        if (value == null) {
            return null;
        }
        String text = value.toString();
        switch (kind) {
            case "long":
                return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(text);
            case "int":
                return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(text);
            case "boolean":
                return value instanceof Boolean ? value : Boolean.valueOf(text);
            case "date":
                return value instanceof Date ? value : new Date(Long.parseLong(text));
            case "decimal":
                return new BigDecimal(text);
            default:
                return text;
        }
    }

    /**
     * 新实体上的初值：数值为 0，布尔为 false，其余为 null
     */
    @Override
    public Object initValue(DynamicObject parent) {
        switch (kind) {
            case "long":
                return 0L;
            case "int":
                return 0;
            case "boolean":
                return false;
            case "decimal":
                return BigDecimal.ZERO;
            default:
                return null;
        }
    }
}
