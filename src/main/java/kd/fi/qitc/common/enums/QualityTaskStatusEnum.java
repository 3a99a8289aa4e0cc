/*
 * Codes for quality tasks, held in one enum with two groups: process steps use the letters A and
 * B, and task statuses use the digits 0 to 3, read through getValue.
 */
package kd.fi.qitc.common.enums;

/**
 * 质检任务的流程步骤与任务状态
 */
public enum QualityTaskStatusEnum {
    /**
     * 流程步骤-待分配
     */
    TO_BE_ALLOCATED("A"),
    /**
     * 流程步骤-处理中
     */
    PROCESSING("B"),
    /**
     * 任务状态-待分配
     */
    TO_BE_DIS("0"),
    /**
     * 任务状态-检验中
     */
    CHECKING("1"),
    /**
     * 任务状态-分配异常
     */
    DIS_EXCEPTION("2"),
    /**
     * 任务状态-质检完成
     */
    QUA_CHECK_COMPLETED("3");

    private final String value;

    QualityTaskStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
