/*
 * Codes for the operations recorded in a quality task's trail; getValue returns the single-letter
 * code, A through E in declaration order.
 */
package kd.fi.qitc.common.enums;

/**
 * 质检任务轨迹中的操作
 */
public enum QualityOperationEnum {
    /**
     * 抽样
     */
    SAMPLING("A"),
    /**
     * 自动分配
     */
    AUTO_ASSIGN("B"),
    /**
     * 立即分配
     */
    ASSIGN_NOW("C"),
    /**
     * 任务分配
     */
    TASK_ALLOCATION("D"),
    /**
     * 重分配
     */
    REDISTRIBUTE("E");

    private final String value;

    QualityOperationEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
