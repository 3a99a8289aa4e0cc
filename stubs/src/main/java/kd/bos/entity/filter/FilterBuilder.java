// 苍穹平台（Cosmic）的替身：把过滤条件的各行（AND 连接）转为 QFilter，值按字段类型转换。
package kd.bos.entity.filter;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {

    private final MainEntityType entityType;

    private final FilterCondition condition;

    private FilterObject filterObject;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    public void buildFilter(boolean isSelectEntity) {
        QFilter filter = null;
        for (FilterCondition.SimpleFilterRow row : condition.getFilterRow()) {
            DynamicProperty property = entityType.getProperty(row.getFieldName());
            Object value = property == null ? row.getValue() : property.toValue(row.getValue());
            QFilter rowFilter = new QFilter(row.getFieldName(), row.getCompareType(), value);
            filter = filter == null ? rowFilter : filter.and(rowFilter);
        }
        filterObject = new FilterObject(filter);
    }

    public FilterObject getFilterObject() {
        return filterObject;
    }
}
