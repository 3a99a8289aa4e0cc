// 苍穹平台（Cosmic）的替身：过滤条件，JSON 形如 {"filterRow":[{"fieldName":"amount","compareType":">","value":"100"}]}。
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterCondition {

    private List<SimpleFilterRow> filterRow = new ArrayList<>();

    public List<SimpleFilterRow> getFilterRow() {
        return filterRow;
    }

    public static class SimpleFilterRow {

        private String fieldName;

        /**
         * QFilter 的比较符
         */
        private String compareType;

        private String value;

        public String getFieldName() {
            return fieldName;
        }

        public String getCompareType() {
            return compareType;
        }

        public String getValue() {
            return value;
        }
    }
}
