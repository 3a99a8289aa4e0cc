/*
 * Processing codes for the standard sample library; B and C are the two constants defined here,
 * read through getValue.
 */
package kd.fi.qitc.common.enums;

/**
 * 标准样本库的处理状态（待分配为 "A"）
 */
public enum SampleLibProcessStepEnum {
    /**
     * 处理中
     */
    PROCESSING("B"),
    /**
     * 已完成
     */
    COMPLETED("C");

    private final String value;

    SampleLibProcessStepEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
