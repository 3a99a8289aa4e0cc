/*
 * Writes the outcome of a quality check onto a bfqc_task record: it loads the task by id, sets the
 * check fields and saves it.
 */
package kd.fi.qitc.business.util;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.qitc.common.enums.QualityTaskStatusEnum;

/**
 * 与 bfqc_task 单据相关的工具类
 *
 */
public class QualityTaskEntityUtil {

    /**
     * 质检任务的质检结果操作
     *
     * @param taskId 质检任务的 id
     * @param personId 质检人 id
     * @param processStep 流程操作事件
     * @param taskState 提交后任务的状态
     * @param inspector 任务的质检人
     * @param isAllPass 全部通过
     */
    public static void saveTask(Long taskId, Long personId, String processStep,
                                String taskState, Long inspector, boolean isAllPass) {
        QFilter filterId = new QFilter("id", "=", taskId);
        // Assumes the task exists; only the named fields are loaded and changed.
        DynamicObject task = BusinessDataServiceHelper.loadSingle("bfqc_task",
          "id,personid,processstep,taskstate,qualitystate,inspector,qualitychecktime,completiontime,modifytime," +
            "qualityresult",
          new QFilter[] { filterId });

        task.set("personid", personId);
        task.set("processstep", processStep);
        task.set("taskstate",taskState);
        // One timestamp is shared by the check time, the modify time and, when set, the completion
        // time.
        Date date = new Date();
        task.set("qualitychecktime", date);
        task.set("modifytime", date);
        // completiontime is set only when the new state equals the value of QUA_CHECK_COMPLETED.
        if(QualityTaskStatusEnum.QUA_CHECK_COMPLETED.getValue().equals(taskState)) {
            task.set("completiontime", date);
        }
        // When inspector fails the isNotBlank check, the stored inspector is kept.
        if(StringUtils.isNotBlank(inspector)) {
            task.set("inspector", inspector);
        }

        // qualityresult is stored as 1 when all checks passed and 0 otherwise.
        if(isAllPass) {
            task.set("qualityresult", 1);
        } else {
            task.set("qualityresult", 0);
        }
        SaveServiceHelper.save(new DynamicObject[] { task });
    }

}
