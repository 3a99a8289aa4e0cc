// 苍穹平台（Cosmic）的替身：查询条件，在内存中对实体求值（= != > >= < <= in）。
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String property;

    private final String cp;

    private final Object value;

    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            ands.add(filter);
        }
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /**
     * 实体是否满足全部条件（null 条件忽略）
     */
    public static boolean test(QFilter[] filters, DynamicObject object) {
        for (QFilter filter : filters) {
            if (filter != null && !filter.test(object)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 路径穿过引用与分录，任一分录行满足即满足
     */
    public boolean test(DynamicObject object) {
        boolean matched = values(object, property).stream().anyMatch(this::matches);
        return matched && ands.stream().allMatch(filter -> filter.test(object));
    }

    private static List<Object> values(Object node, String path) {
        List<Object> result = new ArrayList<>();
        if (node instanceof Collection) {
            for (Object row : (Collection<?>) node) {
                result.addAll(values(row, path));
            }
            return result;
        }
        if (!(node instanceof DynamicObject)) {
            return result;
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            return Collections.singletonList(((DynamicObject) node).get(path));
        }
        return values(((DynamicObject) node).get(path.substring(0, dot)), path.substring(dot + 1));
    }

    private boolean matches(Object actual) {
        if ("in".equals(cp)) {
            return ((Collection<?>) value).stream().anyMatch(item -> Integer.valueOf(0).equals(compare(actual, item)));
        }
        Integer result = compare(actual, value);
        if (result == null) {
            return "!=".equals(cp);
        }
        switch (cp) {
            case "=":
                return result == 0;
            case "!=":
                return result != 0;
            case ">":
                return result > 0;
            case ">=":
                return result >= 0;
            case "<":
                return result < 0;
            case "<=":
                return result <= 0;
            default:
                // Only the compare types listed here are supported, and any other throws; the
                // platform's QFilter also accepts others, such as like, not in and is null.
                throw new IllegalArgumentException("unsupported compare type " + cp);
        }
    }

    /**
     * 引用按主键比较，数值按值比较；有 null 时不可比（返回 null），两者皆 null 为相等
     */
    private static Integer compare(Object left, Object right) {
        Object a = left instanceof DynamicObject ? ((DynamicObject) left).getPkValue() : left;
        Object b = right instanceof DynamicObject ? ((DynamicObject) right).getPkValue() : right;
        if (a == null || b == null) {
            return a == b ? 0 : null;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        return a.toString().compareTo(b.toString());
    }
}
