// 苍穹平台（Cosmic）的替身：数据集的一行，以查询字段名为键。
package kd.bos.algo;

import java.util.Map;

public class Row {

    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String field) {
        return values.get(field);
    }

    public Long getLong(String field) {
        Object value = values.get(field);
        return value == null ? null : ((Number) value).longValue();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Row && values.equals(((Row) other).values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }
}
